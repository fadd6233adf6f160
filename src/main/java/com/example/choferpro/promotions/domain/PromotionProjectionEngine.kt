/*
 * Builds a one-off progress snapshot for a trip-count promotion from recorded attempts and the
 * current time, keeping no state between calls.
 */
package com.example.choferpro.promotions.domain

import java.time.Duration
import java.time.Instant

object PromotionProjectionEngine {
    fun project(
        definition: PromotionDefinition,
        attempts: List<PromotionTripAttempt>,
        now: Instant
    ): PromotionProjection {
        // Attempts with OBSERVED evidence are left out of both counts.
        val finished = attempts.count { it.finishedAt != null && it.evidence != PromotionEvidence.OBSERVED }
        val accepted = attempts.count { it.acceptedAt != null && it.evidence != PromotionEvidence.OBSERVED }
        val remainingTrips = (definition.targetTrips - finished).coerceAtLeast(0)
        // Whole seconds until the deadline, clamped to zero once it has passed.
        val secondsRemaining = Duration.between(now, definition.deadline).seconds.coerceAtLeast(0L)
        val durations = attempts.mapNotNull { attempt ->
            val started = attempt.acceptedAt
            val ended = attempt.finishedAt
            // Unlike the counts, durations include OBSERVED attempts; attempts missing a timestamp
            // or ending before they start are skipped.
            if (started == null || ended == null || ended.isBefore(started)) null
            else Duration.between(started, ended).toMillis() / 60_000.0
        }
        val average = durations.takeIf { it.isNotEmpty() }?.average()
        // Minutes available per remaining trip: 3600 s left with 4 trips gives 15.0, and a met
        // target gives 0.0.
        val required = if (remainingTrips == 0) 0.0 else secondsRemaining / 60.0 / remainingTrips
        // Null when no duration was measured, so feasibility stays unknown rather than false.
        val feasible = average?.let { it <= required }
        val evidence = when {
            attempts.any { it.evidence == PromotionEvidence.PLATFORM_CONFIRMED } -> PromotionEvidence.PLATFORM_CONFIRMED
            attempts.any { it.evidence == PromotionEvidence.USER_CONFIRMED } -> PromotionEvidence.USER_CONFIRMED
            else -> PromotionEvidence.OBSERVED
        }
        return PromotionProjection(
            definition.targetTrips,
            finished,
            accepted,
            remainingTrips,
            secondsRemaining,
            required,
            average,
            feasible,
            evidence
        )
    }
}
