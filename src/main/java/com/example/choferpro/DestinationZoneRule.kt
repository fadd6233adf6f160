/*
 * Holds a zone id with optional street, height and postal fields, each null when unset.
 */
package com.example.choferpro

data class DestinationZoneRule(
    val zoneId: String,
    val street: String? = null,
    val height: Int? = null,
    val postalPrefix: String? = null,
    val postal: String? = null
)
