/*
 * Decides from OCR lines whether a region holds an offer card. DidiOfferClassifier supplies the
 * price count, header and cta flags, and the relevant lines that form the bounding box. A regex
 * scans every usable input line for minutes-then-distance text. A card needs at least one price
 * candidate and two metric lines in top-to-bottom order whose span is at most 90% of the region
 * height. Every outcome is built by result, and an invalid region or no relevant lines yields an
 * indeterminate observation with no box.
 */
package com.example.choferpro

object CardCandidateDetector {
    /**
     * Matches a minutes value followed later on the same line by a distance in km or m, as in "5
     * min 2,3 km".
     */
    private val metricPattern = Regex(
        "\\b[0-9]+\\s*min\\b.*\\b[0-9]+(?:[.,][0-9]+)?\\s*(?:km|m)\\b",
    )
    /**
     * Matches an o or O only when no letter or digit comes before it and a digit comes after it,
     * so "o5 min" becomes "05 min" but "co5" is left unchanged.
     */
    private val ocrZeroBeforeDigit = Regex("(?i)(?<![a-z0-9])o(?=\\d)")

    fun detect(
        lines: List<DidiOcrLine>,
        regionWidth: Int,
        regionHeight: Int,
    ): CardCandidateObservation {
        if (regionWidth <= 0 || regionHeight <= 0) {
            return indeterminate("INVALID_REGION")
        }

        val classification = DidiOfferClassifier.observe(lines)
        // A line is usable only if it is non-blank, has a non-negative top and has a bottom at or
        // below its top.
        val usableLines = classification.relevantLines
            .filter { it.text.isNotBlank() && it.top >= 0 && it.bottom >= it.top }
            .sortedBy { it.top }
        if (usableLines.isEmpty()) {
            return indeterminate("NO_USABLE_LINES")
        }

        // Metrics are searched across all input lines, not only the classifier's relevant ones,
        // using the same validity filter.
        val usableAllLines = lines.filter { it.text.isNotBlank() && it.top >= 0 && it.bottom >= it.top }
        val metricLines = usableAllLines
            .filter { line -> metricPattern.containsMatchIn(normalizeMetricText(line.text)) }
            .sortedBy { it.top }
        val evidenceTop = usableLines.minOfOrNull { it.top }
        val evidenceBottom = usableLines.maxOfOrNull { it.bottom }
        val evidenceLeft = usableLines.mapNotNull { it.left }.minOrNull()
        val evidenceRight = usableLines.mapNotNull { it.right }.maxOrNull()

        // For example, one price with a single metric line gives NO_CARD, but the counts and box
        // are still reported.
        if (classification.priceCandidateCount == 0 || metricLines.size < 2) {
            return result(
                result = CardCandidateResult.NO_CARD,
                reason = "MISSING_PRICE_OR_TWO_METRICS",
                confidence = "LOW",
                priceCandidateCount = classification.priceCandidateCount,
                metricLineCount = metricLines.size,
                topPx = evidenceTop,
                bottomPx = evidenceBottom,
                leftPx = evidenceLeft,
                rightPx = evidenceRight,
            )
        }

        // The span runs from the first metric line's top to the second metric line's bottom,
        // clamped at zero.
        val verticalSpanPx = (metricLines[1].bottom - metricLines[0].top).coerceAtLeast(0)
        // With regionHeight 1000, metric lines at 400–420 and 450–470 span 70 and pass, while any
        // span above 900 is rejected.
        if (metricLines[1].top < metricLines[0].top || verticalSpanPx > regionHeight * 0.9) {
            return result(
                result = CardCandidateResult.NO_CARD,
                reason = "SPATIAL_STRUCTURE_INCOHERENT",
                confidence = "LOW",
                priceCandidateCount = classification.priceCandidateCount,
                metricLineCount = metricLines.size,
                topPx = evidenceTop,
                bottomPx = evidenceBottom,
                leftPx = evidenceLeft,
                rightPx = evidenceRight,
            )
        }

        // Confidence is HIGH when the classifier reports strongPtpHeader or ctaPresent, and MEDIUM
        // otherwise.
        val confidence = if (classification.strongPtpHeader || classification.ctaPresent) {
            "HIGH"
        } else {
            "MEDIUM"
        }
        return result(
            result = CardCandidateResult.CARD_CANDIDATE,
            reason = "PRICE_TWO_METRICS_SPATIALLY_COHERENT",
            confidence = confidence,
            priceCandidateCount = classification.priceCandidateCount,
            metricLineCount = metricLines.size,
            topPx = evidenceTop,
            bottomPx = evidenceBottom,
            leftPx = evidenceLeft,
            rightPx = evidenceRight,
        )
    }

    /**
     * Passes metricLineCount on as completeMetricCount, so every return path fills the observation
     * in the same way.
     */
    private fun result(
        result: CardCandidateResult,
        reason: String,
        confidence: String,
        priceCandidateCount: Int,
        metricLineCount: Int,
        topPx: Int?,
        bottomPx: Int?,
        leftPx: Int?,
        rightPx: Int?,
    ): CardCandidateObservation = CardCandidateObservation(
        result = result,
        reason = reason,
        confidence = confidence,
        priceCandidateCount = priceCandidateCount,
        completeMetricCount = metricLineCount,
        candidateTop = topPx,
        candidateBottom = bottomPx,
        candidateLeft = leftPx,
        candidateRight = rightPx,
    )

    /**
     * Zero counts, NONE confidence and a null box mark an observation where no judgement was made.
     */
    private fun indeterminate(reason: String): CardCandidateObservation = result(
        result = CardCandidateResult.INDETERMINATE,
        reason = reason,
        confidence = "NONE",
        priceCandidateCount = 0,
        metricLineCount = 0,
        topPx = null,
        bottomPx = null,
        leftPx = null,
        rightPx = null,
    )

    // OCR may read a zero in front of digits as the letter "o".
    private fun normalizeMetricText(text: String): String =
        text.replace(ocrZeroBeforeDigit, "0")
}
