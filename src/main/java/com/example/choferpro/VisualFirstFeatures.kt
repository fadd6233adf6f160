/*
 * Carries one frame's colour coverage and change measures; hotBlockCoverage gives the changed
 * share of blocks, or 0.0 with no blocks.
 */
package com.example.choferpro

data class VisualFirstFeatures(
    val lightCoverage: Double,
    val darkCoverage: Double,
    val neutralCoverage: Double,
    val meanSaturation: Double,
    val meanFrameDiff: Double,
    val hotBlocks: Int,
    val blockCount: Int
) {
    val hotBlockCoverage: Double
        get() = if (blockCount <= 0) 0.0 else hotBlocks.toDouble() / blockCount
}
