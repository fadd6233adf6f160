/*
 * Holds the result of reading one offer. Every extracted field may be null, but status and reason
 * must always be supplied.
 */
package com.example.choferpro

data class UberOfferObservation(
    val category: String?,
    val contextLabel: String?,
    val price: String?,
    val pickupMinutes: Int?,
    val pickupDistanceKm: Double?,
    val tripMinutes: Int?,
    val tripDistanceKm: Double?,
    val cta: String?,
    val status: UberOfferParserStatus,
    val reason: String
)
