/*
 * Bundles the primary criterion, minimum and desired rates per km and per hour, and the turbo
 * threshold in minutes.
 */
package com.example.choferpro

data class CommonDecisionCriteria(
    val primaryCriterion: CommonPrimaryCriterion,
    val minimumPerKm: Double,
    val desiredPerKm: Double,
    val minimumPerHour: Double,
    val desiredPerHour: Double,
    val turboThresholdMinutes: Int
)
