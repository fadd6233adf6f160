/*
 * Result of classifying an offer screen, with UNKNOWN when undecided.
 */
package com.example.choferpro

enum class DidiOfferType {
    NORMAL,
    PTP,
    UNKNOWN
}
