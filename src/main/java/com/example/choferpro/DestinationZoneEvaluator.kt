/*
 * Maps a destination observation to an indicator by looking up the given zone preferences, passing
 * the observation's confidence, zone id and display name through unchanged.
 */
package com.example.choferpro

object DestinationZoneEvaluator {

    fun evaluate(
        observation: DestinationZoneObservation,
        preferences: Set<DestinationZonePreference>
    ): DestinationZoneEvaluation {
        val neighborhood = observation.neighborhood

        // Unresolved or zone-less observations skip the preference lookup. An OUTSIDE_CABA status
        // with a blank zone id, which the observation allows, yields OUTSIDE_CABA; any other case
        // here yields UNKNOWN with no neighborhood.
        if (observation.status == DestinationResolutionStatus.UNKNOWN || observation.zoneId.isBlank()) {
            return DestinationZoneEvaluation(
                indicator = if (observation.status == DestinationResolutionStatus.OUTSIDE_CABA) {
                    DestinationZoneIndicator.OUTSIDE_CABA
                } else {
                    DestinationZoneIndicator.UNKNOWN
                },
                neighborhood = null,
                confidence = observation.confidence,
                zoneId = observation.zoneId,
                zoneDisplayName = observation.zoneDisplayName
            )
        }

        // If several preferences share the zone id, the first one wins; no match means NEUTRAL.
        val preference = preferences.firstOrNull { it.zoneId == observation.zoneId }?.preference
            ?: DestinationPreference.NEUTRAL

        val indicator = when (preference) {
            DestinationPreference.WANTED -> DestinationZoneIndicator.WANTED
            DestinationPreference.AVOID -> DestinationZoneIndicator.AVOID
            DestinationPreference.NEUTRAL -> DestinationZoneIndicator.NEUTRAL
        }

        return DestinationZoneEvaluation(
            indicator = indicator,
            neighborhood = neighborhood,
            confidence = observation.confidence,
            zoneId = observation.zoneId,
            zoneDisplayName = observation.zoneDisplayName
        )
    }
}
