/*
 * Pairs revenue with separate pickup and trip distances and whole-minute times.
 */
package com.example.choferpro

data class EconomicMetricInput(
    val revenue: Double,
    val pickupDistanceKm: Double,
    val tripDistanceKm: Double,
    val pickupMinutes: Int,
    val tripMinutes: Int
)
