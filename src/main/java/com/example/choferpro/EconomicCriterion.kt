/*
 * Chooses whether price per kilometre or per hour leads the rating.
 */
package com.example.choferpro

enum class EconomicCriterion { KM, HOUR }
