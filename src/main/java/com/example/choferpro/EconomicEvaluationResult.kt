/*
 * Holds one evaluation's outcome: totals, values per km, minute and hour, four states and a turbo
 * flag.
 */
package com.example.choferpro

data class EconomicEvaluationResult(
    val totalMinutes: Int,
    val totalKm: Double,
    val valuePerKm: Double,
    val valuePerMinute: Double,
    val valuePerHour: Double,
    val kmState: EconomicState,
    val hourState: EconomicState,
    val primaryState: EconomicState,
    val secondaryState: EconomicState,
    val isTurbo: Boolean
)
