/*
 * Describes a destination zone with its aliases and active flag, defaulting to the CABA region.
 */
package com.example.choferpro

data class DestinationZoneDefinition(
    val id: String,
    val displayName: String,
    val aliases: List<String> = emptyList(),
    val active: Boolean = true,
    val regionId: String = "CABA",
    val regionDisplayName: String = "Ciudad Aut\u00f3noma de Buenos Aires"
)
