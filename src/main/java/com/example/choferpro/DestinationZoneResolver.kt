/*
 * Classifies a raw destination address into a CABA zone using a catalog snapshot, returning a
 * DestinationZoneObservation that is either CONFIRMED or UNKNOWN with a reason code. Blank
 * destinations, and destinations equal to the origin after normalization, are rejected first;
 * after that, an explicitly mentioned neighborhood wins over a local-rule match.
 */
package com.example.choferpro

object DestinationZoneResolver {
    fun resolve(
        rawDestination: String?,
        addressConfidence: Int = 0,
        rawOrigin: String? = null,
        catalog: DestinationZoneCatalogSnapshot = DestinationZoneCatalogSnapshot.fallback()
    ): DestinationZoneObservation {
        // Confidence is clamped to 0..100 so that UNKNOWN results carry a bounded value; for
        // example, 150 becomes 100.
        val confidence = addressConfidence.coerceIn(0, 100)

        if (rawDestination.isNullOrBlank()) {
            return unknown(rawDestination, confidence, "EMPTY_DESTINATION")
        }

        if (sameAddress(rawDestination, rawOrigin)) {
            return unknown(rawDestination, confidence, "ORIGIN_REPEATED_AS_DESTINATION")
        }

        val explicit = catalog.findMentioned(rawDestination)
        val zone = explicit ?: catalog.findByLocalRule(rawDestination, rawOrigin)
        if (zone == null) {
            return unknown(rawDestination, confidence, "NO_EXPLICIT_CABA_NEIGHBORHOOD")
        }

        // Confirmed confidence is at least 80 for a local-rule match and 70 for an explicit
        // mention, so a caller value of 90 stays 90; neighborhood stays null if zone.id names no
        // CabaNeighborhood.
        return DestinationZoneObservation(
            rawDestination = rawDestination,
            neighborhood = CabaNeighborhood.entries.firstOrNull { it.name == zone.id },
            status = DestinationResolutionStatus.CONFIRMED,
            confidence = maxOf(
                if (explicit == null) 80 else 70,
                confidence
            ),
            resolutionMethod = if (explicit == null) "LOCAL_NORMALIZATION_CATALOG" else "EXPLICIT_CABA_NEIGHBORHOOD",
            zoneId = zone.id,
            zoneDisplayName = zone.displayName
        )
    }

    private fun unknown(
        rawDestination: String?,
        confidence: Int,
        method: String
    ): DestinationZoneObservation =
        DestinationZoneObservation(
            rawDestination = rawDestination,
            neighborhood = null,
            status = DestinationResolutionStatus.UNKNOWN,
            confidence = confidence,
            resolutionMethod = method
        )

    private fun sameAddress(first: String, second: String?): Boolean {
        return second != null &&
            CabaNeighborhoodCatalog.normalize(first) == CabaNeighborhoodCatalog.normalize(second)
    }
}
