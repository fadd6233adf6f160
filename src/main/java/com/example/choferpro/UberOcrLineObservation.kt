/*
 * Keeps OCR text both as read and normalized, plus an optional bounding rectangle.
 */
package com.example.choferpro

data class UberOcrLineObservation(
    val rawText: String,
    val normalizedText: String,
    val bounds: UberOcrBounds?
)
