/*
 * Holds the ready-to-show texts and hex color strings for one offer, plus the criterion, level and
 * turbo flag they were derived from.
 */
package com.example.choferpro

data class ChoferProNormalPresentation(
    val priceText: String,
    val perKmText: String,
    val perHourText: String,
    val summaryText: String,
    val actionText: String,
    val actionBackground: String,
    val perKmColor: String,
    val perHourColor: String,
    val primaryColor: String,
    val summaryColor: String,
    val primaryCriterion: CommonPrimaryCriterion,
    val economicLevel: CommonEconomicLevel,
    val isTurbo: Boolean
)
