/*
 * Outcome categories: three preference levels plus out-of-region and unresolved cases.
 */
package com.example.choferpro

enum class DestinationZoneIndicator {
    WANTED,
    AVOID,
    NEUTRAL,
    OUTSIDE_CABA,
    UNKNOWN
}
