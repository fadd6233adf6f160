/*
 * Holds one promotion trip's number, acceptance time and optional finish time.
 */
package com.example.choferpro.promotions

import java.time.Instant

data class PromotionTripRecord(
    val number: Int,
    val acceptedAt: Instant,
    val finishedAt: Instant? = null,
    val simulatedSingleEvent: Boolean = true
)
