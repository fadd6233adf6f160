/*
 * Carries the inputs of one economic evaluation as an immutable data class with generated equality
 * and copy.
 */
package com.example.choferpro

/**
 * Times are whole minutes, while prices and distances are Double.
 */
data class EconomicEvaluationInput(
    val effectivePrice: Double,
    val pickupMinutes: Int,
    val pickupKm: Double,
    val tripMinutes: Int,
    val tripKm: Double,
    val primaryCriterion: EconomicCriterion,
    val minimumPerKm: Double,
    val desiredPerKm: Double,
    val minimumPerHour: Double,
    val desiredPerHour: Double,
    val turboLimitMinutes: Int
)
