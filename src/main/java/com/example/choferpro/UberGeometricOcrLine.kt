/*
 * One OCR text line with its box edges and vertical midpoint.
 */
package com.example.choferpro

data class UberGeometricOcrLine(
    val text: String,
    val left: Double,
    val top: Double,
    val right: Double,
    val bottom: Double,
) {
    val centerY: Double
        get() = (top + bottom) / 2.0
}
