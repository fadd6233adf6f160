/*
 * Outcome of evaluating a destination zone; zone id and name default from the neighborhood,
 * commercial impact to false.
 */
package com.example.choferpro

data class DestinationZoneEvaluation(
    val indicator: DestinationZoneIndicator,
    val neighborhood: CabaNeighborhood?,
    val confidence: Int,
    val zoneId: String = neighborhood?.name.orEmpty(),
    val zoneDisplayName: String? = neighborhood?.displayName,
    val shouldAffectCommercialDecision: Boolean = false
)
