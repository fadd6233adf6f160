/*
 * Groups normalized OCR lines into one card per service-name line, or returns an empty ambiguous
 * result. Valid lines are sorted top to bottom, then left to right, and each service line opens a
 * card that reaches down to the next one. Any doubtful layout rejects the whole screen rather than
 * yielding partial cards.
 */
package com.example.choferpro

object RadarCardSegmenter {
    fun segment(lines: List<UberGeometricOcrLine>): RadarSegmentationResult {
        val invalidLines = lines.filterNot(::hasValidGeometry)
        if (invalidLines.any { UberOcrGrammar.isService(it.text) }) return ambiguous()
        val geometric = lines.filter(::hasValidGeometry)
            .sortedWith(compareBy<UberGeometricOcrLine> { it.top }.thenBy { it.left })
        val anchors = geometric.filter { UberOcrGrammar.isService(it.text) }
        if (anchors.isEmpty()) return ambiguous()
        val prefix = geometric.takeWhile { it.top < anchors.first().top }
        // Price, trip or distance text above the first service line means an offer body was cut
        // off at the top.
        if (prefix.any(::looksLikeOfferBody)) {
            return ambiguous()
        }

        val cards = anchors.mapIndexed { index, anchor ->
            val next = anchors.getOrNull(index + 1)?.top ?: 1.0
            // A line belongs to a card by its vertical center, so a line straddling the next
            // anchor's top goes to the side its middle falls on.
            val lines = geometric.filter { it.centerY >= anchor.top && (index == anchors.lastIndex || it.centerY < next) }
            if (lines.size < MIN_LINES_PER_CARD || lines.none { it === anchor }) {
                return ambiguous()
            }
            RadarCardCandidate(lines)
        }

        val bounds = cards.map { card -> card.lines.minOf { it.top } to card.lines.maxOf { it.bottom } }
        // If a card's lowest bottom reaches the next card's highest top, such as 0.42 against
        // 0.40, the cards overlap.
        val overlap = bounds.zipWithNext().any { (current, next) -> current.second >= next.first }
        if (overlap) return ambiguous()

        return RadarSegmentationResult(cards, ambiguous = false)
    }

    private fun looksLikeOfferBody(line: UberGeometricOcrLine): Boolean {
        val text = UberOcrGrammar.normalizeForAnchors(line.text)
        return text.contains("ars") ||
            text.contains("viaje:") ||
            Regex("""\b\d+(?:[.,]\d+)?\s*(?:min|km)\b""").containsMatchIn(text)
    }

    private fun hasValidGeometry(line: UberGeometricOcrLine): Boolean =
        listOf(line.left, line.top, line.right, line.bottom).all {
            it.isFinite() && it in 0.0..1.0
        } && line.left < line.right && line.top < line.bottom

    private fun ambiguous(): RadarSegmentationResult =
        RadarSegmentationResult(cards = emptyList(), ambiguous = true)

    private const val MIN_LINES_PER_CARD = 4
}
