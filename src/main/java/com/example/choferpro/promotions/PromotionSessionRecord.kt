/*
 * Holds one promotion session's goal, time window, accept and finish counters, per-trip records
 * and the moment the goal was first met.
 */
package com.example.choferpro.promotions

import com.example.choferpro.promotions.domain.PromotionMode
import java.time.Instant

data class PromotionSessionRecord(
    val id: String,
    val mode: PromotionMode,
    val targetTrips: Int,
    val startedAt: Instant,
    val deadline: Instant,
    val completedTrips: Int = 0,
    val acceptedTrips: Int = 0,
    val trips: List<PromotionTripRecord> = emptyList(),
    val objectiveReachedAt: Instant? = null,
    val active: Boolean = true,
)
