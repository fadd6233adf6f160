/*
 * One promotion session as read back from stored history: its mode, target, time window, trip
 * counts, per-trip records and status text.
 */
package com.example.choferpro.promotions

import com.example.choferpro.promotions.domain.PromotionMode

import java.time.Instant

data class PromotionHistoryRecord(
    val sessionId: String,
    val mode: PromotionMode,
    val targetTrips: Int,
    val durationMinutes: Int,
    val startedAt: Instant,
    val endedAt: Instant,
    val completedTrips: Int,
    val acceptedTrips: Int,
    val trips: List<PromotionTripRecord>,
    val status: String
)
