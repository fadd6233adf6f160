/*
 * Finds an offer card among normalized OCR lines. It needs exactly one service line and exactly
 * one later Aceptar line. The card spans vertically from the service line's top to the button's
 * bottom, and horizontally over every line between them. When an anchor count or order fails, no
 * card is returned and the status and reason say why.
 */
package com.example.choferpro

object DirectUberCardSegmenter {
    enum class Status { CONFIRMED, PARTIAL_ANCHORS, AMBIGUOUS }
    data class Result(val card: OfferCardRegion?, val status: Status, val reason: String) {
        val ambiguous: Boolean get() = status == Status.AMBIGUOUS
    }

    fun segment(lines: List<UberGeometricOcrLine>): Result {
        val cleaned = lines.filter { it.left in 0.0..1.0 && it.right in 0.0..1.0 && it.top in 0.0..1.0 && it.bottom in 0.0..1.0 && it.left < it.right && it.top < it.bottom }.sortedWith(compareBy<UberGeometricOcrLine> { it.top }.thenBy { it.left })
        val service = cleaned.filter { UberOcrGrammar.isService(it.text) }
        // Zero service lines gives PARTIAL_ANCHORS and two or more gives AMBIGUOUS; the reason
        // string records the count.
        if (service.size != 1) return Result(null, if (service.size > 1) Status.AMBIGUOUS else Status.PARTIAL_ANCHORS, "service_anchor_count_${service.size}")
        val anchor = service.single()
        val cta = cleaned.filter { it.top > anchor.top && it.text.trim().matches(Regex("(?i)^Aceptar$")) }
        if (cta.size != 1) return Result(null, if (cta.size > 1) Status.AMBIGUOUS else Status.PARTIAL_ANCHORS, "cta_anchor_count_${cta.size}")
        val action = cta.single()
        if (action.bottom <= anchor.bottom) return Result(null, Status.AMBIGUOUS, "invalid_anchor_order")
        // Lines are included by their vertical centre, so a line that straddles the card edge
        // counts only if its middle falls inside the span.
        val block = cleaned.filter { it.centerY >= anchor.top && it.centerY <= action.bottom }
        return Result(OfferCardRegion(block.minOfOrNull { it.left } ?: anchor.left, anchor.top, block.maxOfOrNull { it.right } ?: action.right, action.bottom), Status.CONFIRMED, "service_to_accept_envelope")
    }
}
