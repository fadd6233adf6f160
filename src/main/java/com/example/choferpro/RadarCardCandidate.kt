/*
 * Orders OCR lines top-down and turns them into parser lines, scaling top by one million.
 */
package com.example.choferpro

data class RadarCardCandidate(
    val lines: List<UberGeometricOcrLine>,
) {
    fun parserLines(): List<UberOcrLine> =
        lines
            .sortedBy { it.top }
            .map { UberOcrLine(it.text, (it.top * 1_000_000f).toInt()) }
}
