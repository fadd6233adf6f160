/*
 * Holds one sampled frame's per-block mean luma and its colour coverage ratios.
 */
package com.example.choferpro

data class VisualFirstFrameSnapshot(
    val blockLuma: IntArray,
    val lightCoverage: Double,
    val darkCoverage: Double,
    val neutralCoverage: Double,
    val meanSaturation: Double
)
