/*
 * Sorts OCR text lines from an offer screen by vertical position and labels the offer NORMAL, PTP
 * or UNKNOWN. classify first drops blank or badly boxed lines and sorts the rest by top. It then
 * runs a fixed chain: a "pone tu precio" header, two route metric lines, a base price above the
 * first of them, an "aceptar por" line carrying that same price, and enough distinct higher prices
 * below that line. observe repeats the same steps so it can report which step decided the result,
 * so any change to one chain must be made in the other too.
 */
package com.example.choferpro

object DidiOfferClassifier {
    /**
     * The base price must be strictly greater than this, so an amount of exactly 1.000 is skipped.
     */
    private const val MINIMUM_REAL_PRICE = 1_000L
    private const val MINIMUM_ALTERNATIVES = 3

    private val strongPtpAnchor = Regex("\\bpone\\s+tu\\s+precio\\b")
    /**
     * Matches a dollar sign followed by grouped thousands such as $1.250 or $12,500, or by a run
     * of at least four digits, so "$950" is never read as a price.
     */
    private val moneyPattern = Regex("\\$\\s*([0-9]{1,3}(?:[.,][0-9]{3})+|[0-9]{4,})")
    private val minutesPattern = Regex("\\b[0-9]+\\s*min\\b")
    /**
     * Accepts decimal distances with either separator, such as "3,5 km" or "800 m", as whole
     * words.
     */
    private val distancePattern = Regex("\\b[0-9]+(?:[.,][0-9]+)?\\s*(?:km|m)\\b")
    private val acceptForAnchor = Regex("\\baceptar\\s+por\\b")

    fun classify(lines: List<DidiOcrLine>): DidiOfferType {
        val orderedLines = lines
            .filter { it.text.isNotBlank() && it.top >= 0 && it.bottom >= it.top }
            .sortedBy { it.top }

        // A header match returns PTP before any metric or price checks run.
        if (orderedLines.any { strongPtpAnchor.containsMatchIn(normalize(it.text)) }) {
            return DidiOfferType.PTP
        }

        val routeMetrics = orderedLines.filter { isCompleteMetric(it) }
        // Only the first two metric lines, in top order, are used; any further ones are ignored.
        if (routeMetrics.size < 2) return DidiOfferType.UNKNOWN

        val firstTrip = routeMetrics[0]
        val totalTrip = routeMetrics[1]

        // The first amount above the minimum is taken, scanning lines top-down and amounts left to
        // right, and only lines that end above the first metric line count.
        val basePrice = orderedLines
            .asSequence()
            .filter { it.bottom < firstTrip.top }
            .flatMap { extractPrices(it.text).asSequence() }
            .firstOrNull { it > MINIMUM_REAL_PRICE }
            ?: return DidiOfferType.UNKNOWN

        val candidateAccepts = orderedLines.filter {
            it.top > totalTrip.bottom &&
                acceptForAnchor.containsMatchIn(normalize(it.text))
        }
        // The accept line must contain exactly the base price, not just any amount.
        val associatedAccept = candidateAccepts.firstOrNull { accept ->
            extractPrices(accept.text).any { it == basePrice }
        }

        if (associatedAccept != null) {
            // Example: with base 2500 and amounts 2800, 3100, 3100 and 3400 below the accept line,
            // three distinct higher values remain, so the result is PTP.
            val alternatives = orderedLines
                .asSequence()
                .filter { it.top > associatedAccept.bottom }
                .flatMap { extractPrices(it.text).asSequence() }
                .filter { it > basePrice }
                .distinct()
                .toList()

            if (alternatives.size >= MINIMUM_ALTERNATIVES) {
                return DidiOfferType.PTP
            }
        }

        val hasAmbiguousMoneyAfterTrip = orderedLines.any {
            it.top > totalTrip.bottom && extractPrices(it.text).isNotEmpty()
        }
        // NORMAL is returned only when nothing after the second metric line is an accept line or
        // an amount. A failed accept match or a stray price gives UNKNOWN instead.
        return if (candidateAccepts.isNotEmpty() || hasAmbiguousMoneyAfterTrip) {
            DidiOfferType.UNKNOWN
        } else {
            DidiOfferType.NORMAL
        }
    }

    fun observe(lines: List<DidiOcrLine>): DidiClassifierObservation {
        val type = classify(lines)
        // This must use the same filter and order as classify, or the reason codes will not match
        // the result.
        val orderedLines = lines
            .filter { it.text.isNotBlank() && it.top >= 0 && it.bottom >= it.top }
            .sortedBy { it.top }
        // These copies keep the same indices as orderedLines, so the zip below pairs each raw line
        // with its own normalized text.
        val normalizedLines = orderedLines.map { it.copy(text = normalizeMetric(it.text)) }
        val hasStrongHeader = orderedLines.any {
            strongPtpAnchor.containsMatchIn(normalize(it.text))
        }
        val routeMetrics = orderedLines.filter { isCompleteMetric(it) }
        val firstTrip = routeMetrics.getOrNull(0)
        val totalTrip = routeMetrics.getOrNull(1)
        // Unlike classify, this collects every qualifying amount so their count can be reported.
        val priceCandidates = firstTrip
            ?.let { top ->
                orderedLines
                    .asSequence()
                    .filter { it.bottom < top.top }
                    .flatMap { extractPrices(it.text).asSequence() }
                    .filter { it > MINIMUM_REAL_PRICE }
                    .toList()
            }
            .orEmpty()
        val basePrice = priceCandidates.firstOrNull()
        val candidateAccepts = totalTrip?.let { after ->
            orderedLines.filter {
                it.top > after.bottom &&
                    acceptForAnchor.containsMatchIn(normalize(it.text))
            }
        }.orEmpty()
        val associatedAccept = basePrice?.let { price ->
            candidateAccepts.firstOrNull { line ->
                extractPrices(line.text).any { it == price }
            }
        }
        val alternatives = if (basePrice != null && associatedAccept != null) {
            orderedLines
                .asSequence()
                .filter { it.top > associatedAccept.bottom }
                .flatMap { extractPrices(it.text).asSequence() }
                .filter { it > basePrice }
                .distinct()
                .toList()
        } else {
            emptyList()
        }
        val moneyAfterTrip = totalTrip?.let { after ->
            orderedLines
                .asSequence()
                .filter { it.top > after.bottom }
                .flatMap { extractPrices(it.text).asSequence() }
                .distinct()
                .toList()
        }.orEmpty()
        // The order of these branches follows classify's early returns, so the first failing step
        // becomes the reason code.
        val reason = when {
            hasStrongHeader -> "STRONG_PTP_HEADER"
            routeMetrics.size < 2 -> "METRICS_INCOMPLETE"
            basePrice == null -> "BASE_PRICE_MISSING"
            associatedAccept != null && alternatives.size >= MINIMUM_ALTERNATIVES -> {
                "PTP_STRUCTURAL_CONFIRMED"
            }
            associatedAccept != null -> "ALTERNATIVES_INSUFFICIENT"
            candidateAccepts.isNotEmpty() -> "CTA_BASE_MISMATCH"
            moneyAfterTrip.isNotEmpty() -> "POST_TRIP_MONEY_AMBIGUOUS"
            type == DidiOfferType.NORMAL -> "NORMAL_CONFIRMED"
            else -> "CLASSIFICATION_UNRESOLVED"
        }

        // Relevant lines are those showing any signal the classifier uses, and they are returned
        // in metric-normalized form.
        return DidiClassifierObservation(
            result = type,
            reasonCode = reason,
            relevantLines = orderedLines.zip(normalizedLines)
                .filter { (line, normalized) ->
                    strongPtpAnchor.containsMatchIn(normalized.text) ||
                        isCompleteMetric(normalized) ||
                        extractPrices(line.text).isNotEmpty() ||
                        acceptForAnchor.containsMatchIn(normalized.text)
                }
                .map { it.second },
            metricCount = routeMetrics.size,
            basePrice = basePrice,
            strongPtpHeader = hasStrongHeader,
            ctaPresent = candidateAccepts.isNotEmpty(),
            alternativeCount = alternatives.size,
            pricesAfterTrip = moneyAfterTrip,
            priceCandidateCount = priceCandidates.size
        )
    }

    /**
     * A line counts as a metric only when a minutes token and a distance token appear together on
     * it.
     */
    private fun isCompleteMetric(line: DidiOcrLine): Boolean {
        val text = normalizeMetric(line.text)
        return minutesPattern.containsMatchIn(text) && distancePattern.containsMatchIn(text)
    }

    /**
     * Separators are stripped, so "1.250" and "1,250" both give 1250. A digit run too long for a
     * Long is dropped rather than failing.
     */
    private fun extractPrices(text: String): List<Long> {
        return moneyPattern.findAll(text)
            .mapNotNull { match ->
                match.groupValues[1]
                    .replace(".", "")
                    .replace(",", "")
                    .toLongOrNull()
            }
            .toList()
    }

    private fun normalize(text: String): String {
        return DidiMetricTextNormalizer.normalize(text)
    }

    private fun normalizeMetric(text: String): String {
        return DidiMetricTextNormalizer.normalizeMetric(text)
    }
}
