/*
 * Associates a zone id with a preference; the secondary constructor derives the zone id from the
 * neighborhood's name.
 */
package com.example.choferpro

data class DestinationZonePreference(
    val zoneId: String,
    val preference: DestinationPreference,
    val neighborhood: CabaNeighborhood? = null
) {
    constructor(
        neighborhood: CabaNeighborhood,
        preference: DestinationPreference
    ) : this(
        zoneId = neighborhood.name,
        preference = preference,
        neighborhood = neighborhood
    )
}
