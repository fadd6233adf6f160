/*
 * Tracks whether an offer card is on screen across frames and turns each frame's visual features
 * into a decision to wake the pipeline. DiDi frames are judged by DidiVisualCandidatePolicy, while
 * Uber frames rely on an inspection result supplied by the caller, normally only after
 * shouldInspectUber returned true. Two flags persist between calls: readyForCards stays false
 * until a first non-card frame is seen, and cardPresent latches once a card wakes the pipeline.
 * The latch is released only by clearCandidate, which the caller decides to invoke, for example
 * after an absenceSuggested decision.
 */
package com.example.choferpro

class VisualCandidateOwner {
    data class Decision(
        val looksLikeCard: Boolean,
        val shouldWake: Boolean,
        val reason: String,
        val retryDue: Boolean = false,
        val cardBecamePresent: Boolean = false,
        val absenceSuggested: Boolean = false,
        val readyTransition: Boolean = false
    )

    /**
     * Becomes true only in observe, when a card first wakes the pipeline, and false only in
     * clearCandidate; while set it suppresses DiDi wakes and makes shouldInspectUber inspect every
     * frame.
     */
    var cardPresent = false
        private set
    /**
     * Stays false until the first frame that does not look like a card, so a card already showing
     * at startup is never latched.
     */
    var readyForCards = false
        private set

    fun shouldInspectUber(
        features: VisualFirstFeatures,
        noPreviousFrame: Boolean
    ) = VisualChangeGatePolicy.shouldInspect(
        features = features,
        noPreviousFrame = noPreviousFrame,
        offerAlreadyActive = cardPresent
    )

    fun observe(
        platform: DriverPlatform,
        features: VisualFirstFeatures,
        noPreviousFrame: Boolean,
        uberInspection: UberCardCandidateObservation? = null,
        nowElapsedMs: Long,
        uberRetryPending: Boolean = false,
        uberRetryEligibleAtMs: Long = 0L
    ): Decision {
        val (looksLikeCard, shouldWake, reason) = when (platform) {
            DriverPlatform.DIDI -> DidiVisualCandidatePolicy
                .decide(features = features, noPreviousFrame = noPreviousFrame)
                .let { Triple(it.looksLikeCard, it.shouldWakePipeline && !cardPresent, it.reason) }
            DriverPlatform.UBER -> {
                val inspection = uberInspection
                if (inspection == null) {
                    // With no inspection the latched state is echoed as looksLikeCard, so a
                    // present card is neither re-woken nor reported absent.
                    Triple(cardPresent, false, "UBER_CHANGE_GATE_IDLE")
                } else {
                    val looksLikeCard = inspection.result == UberCardCandidateResult.CARD
                    // An already latched Uber card wakes again only on a large change, such as 18
                    // hot blocks or a mean difference of 20.
                    val meaningfulChange = noPreviousFrame ||
                        features.hotBlocks >= UBER_CARD_CHANGE_MIN_HOT_BLOCKS ||
                        features.meanFrameDiff >= UBER_CARD_CHANGE_MIN_MEAN_DIFF
                    Triple(
                        looksLikeCard,
                        looksLikeCard && (!cardPresent || meaningfulChange),
                        inspection.reason
                    )
                }
            }
        }
        // Before readiness nothing is latched; the first non-card frame flips readiness and
        // reports readyTransition.
        if (!readyForCards) {
            if (!looksLikeCard) {
                readyForCards = true
                return Decision(
                    looksLikeCard = looksLikeCard,
                    shouldWake = shouldWake,
                    reason = reason,
                    readyTransition = true
                )
            }
            return Decision(
                looksLikeCard = looksLikeCard,
                shouldWake = shouldWake,
                reason = reason
            )
        }
        // A card seen without a wake is not latched, so a later frame can still wake for it.
        if (looksLikeCard && !cardPresent && !shouldWake) {
            return Decision(
                looksLikeCard = looksLikeCard,
                shouldWake = false,
                reason = reason
            )
        }
        val becamePresent = looksLikeCard && !cardPresent
        if (becamePresent) {
            cardPresent = true
        }
        // Only for Uber, while a card is visible, a retry is pending, and the clock has reached
        // the eligible time.
        val retryDue = platform == DriverPlatform.UBER &&
            looksLikeCard &&
            uberRetryPending &&
            nowElapsedMs >= uberRetryEligibleAtMs
        // Needs a latched card missing from a changed frame (8 hot blocks or mean difference 8.0);
        // cardPresent itself is left set.
        val absenceSuggested = cardPresent && !looksLikeCard &&
            (features.hotBlocks >= 8 || features.meanFrameDiff >= 8.0)
        return Decision(
            looksLikeCard = looksLikeCard,
            shouldWake = shouldWake,
            reason = reason,
            retryDue = retryDue,
            cardBecamePresent = becamePresent,
            absenceSuggested = absenceSuggested
        )
    }

    fun clearCandidate() {
        cardPresent = false
    }

    private companion object {
        private const val UBER_CARD_CHANGE_MIN_HOT_BLOCKS = 18
        private const val UBER_CARD_CHANGE_MIN_MEAN_DIFF = 20.0
    }
}
