/*
 * Holds a destination region's identifier, display name and active flag; the flag is true unless a
 * caller passes false.
 */
package com.example.choferpro

data class DestinationRegionDefinition(
    val id: String,
    val displayName: String,
    val active: Boolean = true
)
