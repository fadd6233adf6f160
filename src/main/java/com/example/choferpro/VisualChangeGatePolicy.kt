/*
 * Decides whether a frame is worth inspecting: always on the first frame or while an offer is
 * active, otherwise only when 18 blocks changed or the mean block difference reaches 20.
 */
package com.example.choferpro

object VisualChangeGatePolicy {
    private const val MIN_HOT_BLOCKS = 18
    private const val MIN_MEAN_DIFF = 20.0

    fun shouldInspect(
        features: VisualFirstFeatures,
        noPreviousFrame: Boolean,
        offerAlreadyActive: Boolean
    ): Boolean = noPreviousFrame ||
        offerAlreadyActive ||
        features.hotBlocks >= MIN_HOT_BLOCKS ||
        features.meanFrameDiff >= MIN_MEAN_DIFF
}
