package com.example.choferpro

/**
 * zoneId defaults to neighborhood.name, or to an empty string when neighborhood is null.
 */
data class DestinationZoneObservation(
    val rawDestination: String?,
    val neighborhood: CabaNeighborhood?,
    val status: DestinationResolutionStatus,
    val confidence: Int,
    val resolutionMethod: String,
    val zoneId: String = neighborhood?.name.orEmpty(),
    val zoneDisplayName: String? = neighborhood?.displayName
) {
    init {
        // Confidence outside 0..100 throws IllegalArgumentException on construction.
        require(confidence in 0..100)
        // A resolved destination must keep its original text.
        require(status == DestinationResolutionStatus.UNKNOWN || !rawDestination.isNullOrBlank())
        // A resolved destination inside CABA must reference a zone.
        require(
            status == DestinationResolutionStatus.UNKNOWN ||
                zoneId.isNotBlank() ||
                status == DestinationResolutionStatus.OUTSIDE_CABA
        )
    }
}
