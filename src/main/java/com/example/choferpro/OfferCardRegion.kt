/*
 * Holds an offer card's bounds as screen fractions and tests OCR lines against them.
 */
package com.example.choferpro

data class OfferCardRegion(
    val left: Double,
    val top: Double,
    val right: Double,
    val bottom: Double
) {
    init {
        // Zero-size cards are rejected, so width and height are never zero as divisors.
        require(left in 0.0..1.0 && top in 0.0..1.0 && right in 0.0..1.0 &&
            bottom in 0.0..1.0 && right > left && bottom > top)
    }

    val width: Double get() = right - left
    val height: Double get() = bottom - top

    /**
     * The card is widened by the tolerance on every side.
     */
    fun contains(line: UberGeometricOcrLine, tolerance: Double = 0.02): Boolean =
        line.left >= left - tolerance &&
            line.right <= right + tolerance &&
            line.top >= top - tolerance &&
            line.bottom <= bottom + tolerance

    /**
     * Not clamped, so the result can fall outside 0..1.
     */
    fun localY(globalY: Double): Double = (globalY - top) / height
}
