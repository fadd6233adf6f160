/*
 * Lists four destination resolution outcomes: CONFIRMED, INFERRED, OUTSIDE_CABA and UNKNOWN.
 */
package com.example.choferpro

enum class DestinationResolutionStatus {
    CONFIRMED,
    INFERRED,
    OUTSIDE_CABA,
    UNKNOWN
}
