/*
 * Density levels for the bubble; the config and the preference store default to FULL.
 */
package com.example.choferpro

enum class BubbleDensity { FULL, COMPACT, MINIMAL }
