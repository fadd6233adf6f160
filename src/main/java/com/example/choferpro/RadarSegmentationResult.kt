/*
 * Holds segmented cards; the segmenter pairs ambiguous results with no cards.
 */
package com.example.choferpro

data class RadarSegmentationResult(
    val cards: List<RadarCardCandidate>,
    val ambiguous: Boolean,
)
