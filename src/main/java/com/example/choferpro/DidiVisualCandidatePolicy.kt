/*
 * Decides from visual frame features whether a frame looks like an offer card and whether to wake
 * the pipeline. Only card-like frames that changed, or that have no previous frame, wake it.
 */
package com.example.choferpro

internal object DidiVisualCandidatePolicy {
    private const val MIN_LIGHT = 0.024
    private const val MAX_LIGHT = 0.620
    private const val MIN_DARK = 0.400
    private const val MIN_NEUTRAL = 0.800
    private const val MIN_HOT_BLOCKS = 24
    private const val MIN_MEAN_DIFF = 28.0

    fun decide(
        features: VisualFirstFeatures,
        noPreviousFrame: Boolean
    ): DidiVisualDecision {
        if (features.blockCount <= 0) {
            return DidiVisualDecision(false, false, "INVALID_FEATURES")
        }

        // A card needs light coverage in 0.024–0.620, dark coverage of at least 0.4 and neutral
        // coverage of at least 0.8. For example, light 0.7 fails regardless of the others.
        val cardAppearance =
            features.lightCoverage in MIN_LIGHT..MAX_LIGHT &&
                features.darkCoverage >= MIN_DARK &&
                features.neutralCoverage >= MIN_NEUTRAL
        if (!cardAppearance) {
            return DidiVisualDecision(
                looksLikeCard = false,
                shouldWakePipeline = false,
                reason = "NO_CARD_APPEARANCE"
            )
        }

        // Any one trigger suffices: no previous frame, 24 or more hot blocks, or a mean difference
        // of 28 or more.
        val meaningfulChange =
            noPreviousFrame ||
                features.hotBlocks >= MIN_HOT_BLOCKS ||
                features.meanFrameDiff >= MIN_MEAN_DIFF
        return DidiVisualDecision(
            looksLikeCard = true,
            shouldWakePipeline = meaningfulChange,
            reason = if (meaningfulChange) "CARD_APPEARANCE_CHANGED" else "CARD_APPEARANCE_STABLE"
        )
    }
}
