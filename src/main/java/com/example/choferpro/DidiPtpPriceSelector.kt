/*
 * Picks the OCR price candidate most likely to be the offered fare, among amounts above 1000 lying
 * just above the first metric line.
 */
package com.example.choferpro

import kotlin.text.Regex

internal object DidiPtpPriceSelector {
    private val airportFee = Regex(
        """(?i)\btarifa\s+(?:de\s+)?aeropuerto\b"""
    )

    data class Candidate(
        val text: String,
        val amount: Double,
        val top: Int,
        val bottom: Int
    )

    fun select(candidates: List<Candidate>, firstMetricY: Int): Candidate? =
        candidates.asSequence()
            .filter { it.amount > 1_000.0 }
            .filter { gap -> (firstMetricY - gap.bottom).let { it >= 1 && it < 901 } }
            .filterNot { airportFee.containsMatchIn(it.text) }
            .sortedBy { firstMetricY - it.bottom }
            .firstOrNull()
}
