/*
 * Holds revenue, total distance, total whole minutes, and per-km and per-hour values.
 */
package com.example.choferpro

data class EconomicMetricResult(
    val revenue: Double,
    val totalDistanceKm: Double,
    val totalTimeMinutes: Int,
    val valuePerKm: Double,
    val valuePerHour: Double
)
