/*
 * Pairs a candidate kind with its unparsed text and an optional bounding rectangle.
 */
package com.example.choferpro

data class UberOcrCandidate(
    val kind: UberOcrCandidateKind,
    val rawText: String,
    val bounds: UberOcrBounds?
)
