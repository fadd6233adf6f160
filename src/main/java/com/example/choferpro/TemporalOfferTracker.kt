/*
 * Merges successive partial observations of one ride offer into a single record and holds at most
 * one current offer. observe either merges a new observation into the current one or replaces it.
 * observePresence and expire end or keep the offer from presence signals and elapsed time. Each
 * call returns a State with the offer, whether it is complete and the transition that happened.
 */
package com.example.choferpro

class TemporalOfferTracker(
    private val ttlMs: Long = 2_500,
    private val maxAmbiguousAgeMs: Long = 2_500
) {
    private var current: OfferSemanticObservation? = null
    /**
     * Time of the last observation or PRESENT signal. The AMBIGUOUS grace period is measured from
     * it.
     */
    private var lastPositiveAtMs: Long? = null

    fun observe(next: OfferSemanticObservation): State {
        val previous = current
        // For example, previous price 50 with no category and next price 50 with a category, 1000
        // ms later on the same platform, counts as the same offer. A next price of 60 is
        // incompatible. If both price and category are null on both sides, there is no shared
        // identity, so the new observation replaces the old.
        val sameOffer = previous != null &&
            next.observedAtElapsedMs - previous.observedAtElapsedMs <= ttlMs &&
            previous.platform == next.platform &&
            compatible(previous.category, next.category) &&
            compatible(previous.price, next.price) &&
            sharesStableIdentity(previous, next)
        current = if (sameOffer && previous != null) merge(previous, next) else next
        lastPositiveAtMs = next.observedAtElapsedMs
        val transition = when {
            // REPLACED takes precedence even when the new offer is already complete.
            // State.complete still reports that.
            previous != null && !sameOffer -> Transition.REPLACED
            isComplete(current!!) -> Transition.CONFIRMED
            else -> Transition.OBSERVING
        }
        return State(current, isComplete(current!!), transition)
    }

    fun observePresence(presence: Presence, nowElapsedMs: Long): State {
        // With no current offer, every presence signal returns NONE and changes nothing.
        val previous = current ?: return State(null, false, Transition.NONE)
        return when (presence) {
            Presence.PRESENT -> {
                // PRESENT refreshes only lastPositiveAtMs, so expire still measures from the last
                // observation.
                lastPositiveAtMs = nowElapsedMs
                State(previous, isComplete(previous), if (isComplete(previous)) Transition.CONFIRMED else Transition.OBSERVING)
            }
            Presence.ABSENT -> {
                current = null
                lastPositiveAtMs = null
                State(null, false, Transition.ENDED)
            }
            Presence.AMBIGUOUS -> {
                // With lastPositive=10000 and maxAmbiguousAgeMs=2500, an AMBIGUOUS signal at 12500
                // keeps the offer and one at 12600 ends it.
                val lastPositive = lastPositiveAtMs ?: previous.observedAtElapsedMs
                if (nowElapsedMs - lastPositive > maxAmbiguousAgeMs) {
                    current = null
                    lastPositiveAtMs = null
                    State(null, false, Transition.ENDED)
                } else {
                    State(previous, isComplete(previous), Transition.KEPT_AMBIGUOUS)
                }
            }
        }
    }

    fun expire(nowElapsedMs: Long): Boolean {
        val previous = current ?: return false
        // Uses the observation time, not lastPositiveAtMs, so PRESENT signals alone do not extend
        // the TTL.
        if (nowElapsedMs - previous.observedAtElapsedMs <= ttlMs) return false
        current = null
        lastPositiveAtMs = null
        return true
    }

    enum class Presence { PRESENT, AMBIGUOUS, ABSENT }
    enum class Transition { OBSERVING, CONFIRMED, REPLACED, KEPT_AMBIGUOUS, ENDED, NONE }

    data class State(
        val observation: OfferSemanticObservation?,
        val complete: Boolean,
        val transition: Transition = Transition.NONE
    )

    /**
     * A null on either side acts as a wildcard.
     */
    private fun <T> compatible(left: T?, right: T?) = left == null || right == null || left == right
    private fun sharesStableIdentity(left: OfferSemanticObservation, right: OfferSemanticObservation) =
        left.price != null && right.price != null && left.price == right.price ||
            left.category != null && right.category != null && left.category == right.category

    /**
     * Newer non-null fields win, and older values fill the gaps. Platform and time come from the
     * newer observation.
     */
    private fun merge(left: OfferSemanticObservation, right: OfferSemanticObservation) =
        OfferSemanticObservation(
            right.platform,
            right.category ?: left.category,
            right.price ?: left.price,
            right.pickupMinutes ?: left.pickupMinutes,
            right.pickupKm ?: left.pickupKm,
            right.tripMinutes ?: left.tripMinutes,
            right.tripKm ?: left.tripKm,
            right.observedAtElapsedMs
        )

    /**
     * Platform and timestamp are not required for completeness.
     */
    private fun isComplete(o: OfferSemanticObservation) =
        o.category != null && o.price != null && o.pickupMinutes != null &&
            o.pickupKm != null && o.tripMinutes != null && o.tripKm != null
}
