/*
 * One tracked trip with optional accept and finish times and an evidence level.
 */
package com.example.choferpro.promotions.domain

import java.time.Instant

data class PromotionTripAttempt(
    val id: String,
    val acceptedAt: Instant? = null,
    val finishedAt: Instant? = null,
    val state: PromotionTripState,
    val evidence: PromotionEvidence
)
