/*
 * Carries one diagnostic outcome: the chosen primary and secondary values, the thresholds, both
 * levels, acceptability and the turbo figures.
 */
package com.example.choferpro

data class CommonDecisionResult(
    val primaryCriterion: CommonPrimaryCriterion,
    val primaryValue: Double,
    val secondaryValue: Double,
    val minimumThreshold: Double,
    val desiredThreshold: Double,
    val economicLevel: CommonEconomicLevel,
    val secondaryEconomicLevel: CommonEconomicLevel,
    val acceptable: Boolean,
    val turboThresholdMinutes: Int,
    val turboTimeMinutes: Int,
    val isTurbo: Boolean,
)
