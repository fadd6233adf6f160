/*
 * Pairs a parsed minute count and distance with its source OCR line.
 */
package com.example.choferpro

data class DidiMetric(
    val minutes: Int,
    val distanceKm: Double,
    val line: DidiOcrLine
)
