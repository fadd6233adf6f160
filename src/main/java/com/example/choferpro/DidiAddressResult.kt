/*
 * Holds an origin and a destination, either of which may be null, each with its own confidence
 * score.
 */
package com.example.choferpro

internal data class DidiAddressResult(
    val origin: String?,
    val destination: String?,
    val originConfidence: Int,
    val destinationConfidence: Int
)
