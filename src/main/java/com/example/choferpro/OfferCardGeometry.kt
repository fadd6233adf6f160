/*
 * Maps OCR lines from screen-fraction coordinates into fractions of an offer card, dropping lines
 * that lie outside the card.
 */
package com.example.choferpro

object OfferCardGeometry {
    fun toCardLocal(
        lines: List<UberGeometricOcrLine>,
        card: OfferCardRegion
    ): List<UberGeometricOcrLine> = lines.filter(card::contains).map { line ->
        UberGeometricOcrLine(
            text = line.text,
            left = ((line.left - card.left) / card.width).coerceIn(0.0, 1.0),
            top = ((line.top - card.top) / card.height).coerceIn(0.0, 1.0),
            right = ((line.right - card.left) / card.width).coerceIn(0.0, 1.0),
            bottom = ((line.bottom - card.top) / card.height).coerceIn(0.0, 1.0)
        )
    }
}
