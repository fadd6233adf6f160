/*
 * Defines a promotion's mode, time window and stages; construction throws IllegalArgumentException
 * on a blank id, a deadline not after the start, or no stages.
 */
package com.example.choferpro.promotions.domain

import java.time.Instant

data class PromotionDefinition(
    val id: String,
    val mode: PromotionMode,
    val startsAt: Instant,
    val deadline: Instant,
    val stages: List<PromotionStage>
) {
    init {
        require(id.isNotBlank())
        require(deadline.isAfter(startsAt))
        require(stages.isNotEmpty())
    }

    /**
     * Stages needing 5 and 10 trips give a target of 15.
     */
    val targetTrips: Int get() = stages.sumOf { it.requiredTrips }
}
