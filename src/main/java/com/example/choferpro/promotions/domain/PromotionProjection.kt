/*
 * Holds one snapshot of promotion progress against its trip target and deadline, with pace figures
 * and an on-track status that may be null.
 */
package com.example.choferpro.promotions.domain

data class PromotionProjection(
    val targetTrips: Int,
    val finishedTrips: Int,
    val acceptedTrips: Int,
    val remainingTrips: Int,
    val secondsRemaining: Long,
    val requiredMinutesPerRemainingTrip: Double?,
    val historicalMinutesPerFinishedTrip: Double?,
    val isOnTrack: Boolean?,
    val confidence: PromotionEvidence
)
