/*
 * Turns OCR text lines into a priced decision for one offer. The lines are classified, and the
 * first two lines that hold both minutes and a distance become the pickup and trip metrics. A
 * price is then chosen from dollar amounts, and a target price is computed from per-km or per-hour
 * rates. process runs these steps in order and returns early with INCOMPLETE or REJECT at the
 * first failed check. For PTP offers it also gathers higher amounts below the trip line and picks
 * one of three actions: accept the offer, accept an alternative, or type the target. No state is
 * kept between calls, and the extract helpers are regex parsers that can also be used on their
 * own.
 */
package com.example.choferpro

import java.util.Locale
import kotlin.math.roundToLong

/**
 * Pipeline semántico 100% JVM. No importa clases Android.
 *
 * Orden: OCR completo -> DidiLogicalOcrView -> clasificador -> métricas ->
 * precio -> decisión.
 */
class DidiPipeline {

    /**
     * Raw OCR lines plus the frame height, which prepare passes to the logical view builder.
     */
    data class Observation(
        val fullLines: List<DidiFullOcrLine>,
        val frameHeight: Int
    )

    data class Prepared(
        val logicalLines: List<DidiLogicalOcrLine>
    )

    data class PricingInput(
        val calculationByHour: Boolean,
        val minimumPerKm: Double,
        val desiredPerKm: Double,
        val minimumPerHour: Double,
        val desiredPerHour: Double,
        val priceMinimum: Double = 1_000.0
    )

    /**
     * Wraps the logical lines unchanged; extractLines builds the same view but maps it to the
     * DidiOcrLine type that process takes.
     */
    fun prepare(observation: Observation): Prepared {
        return Prepared(
            DidiLogicalOcrView.fromFull(observation.fullLines, observation.frameHeight)
        )
    }

    fun classify(lines: List<DidiOcrLine>): DidiClassifierObservation {
        return DidiOfferClassifier.observe(lines)
    }

    fun process(
        lines: List<DidiOcrLine>,
        pricing: PricingInput
    ): DidiSemanticResult {
        val classifier = classify(lines)
        // Metrics keep line order, so the first becomes pickup and the second trip; any later
        // metric lines are ignored.
        val metrics = extractMetrics(lines).take(2)
        if (metrics.size < 2) {
            return DidiSemanticResult(
                status = DidiSemanticResult.Status.INCOMPLETE,
                classifier = classifier,
                reason = "LESS_THAN_TWO_COMPLETE_METRICS"
            )
        }

        // This check comes after the metric count, so a frame with too few metrics reports
        // INCOMPLETE even when the class is UNKNOWN.
        if (classifier.result == DidiOfferType.UNKNOWN) {
            return DidiSemanticResult(
                status = DidiSemanticResult.Status.REJECT,
                classifier = classifier,
                reason = "DIDI_CLASSIFIER_UNKNOWN"
            )
        }

        // If either segment fails the guard, the whole offer is rejected, but both segments are
        // still returned.
        if (metrics.any { !TravelMetricGuard.isPlausible(it.minutes, it.distanceKm) }) {
            return DidiSemanticResult(
                status = DidiSemanticResult.Status.REJECT,
                mode = classifier.result,
                pickup = metrics[0],
                trip = metrics[1],
                classifier = classifier,
                reason = "IMPLAUSIBLE_TIME_DISTANCE"
            )
        }

        val pickup = metrics[0]
        val trip = metrics[1]
        // Every dollar amount on every line becomes a candidate and carries its line's vertical
        // bounds.
        val priceCandidates = lines.flatMap { line ->
            extractPrices(line.text).map { price ->
                DidiPtpPriceSelector.Candidate(line.text, price.toDouble(), line.top, line.bottom)
            }
        }

        val price = when (classifier.result) {
            DidiOfferType.PTP -> DidiPtpPriceSelector.select(
                priceCandidates,
                pickup.line.top
            )?.amount
            else -> priceCandidates.asSequence()
                .filter { it.amount > pricing.priceMinimum }
                .filter {
                    // The amount's line must end 1 to 900 units above the pickup line's top. For
                    // example, with pickup top 1200, a bottom at 1100 gives a gap of 100 and
                    // passes, while a bottom at 1200 gives 0 and fails. The topmost survivor wins.
                    val gap = pickup.line.top - it.bottom
                    gap in 1..900 && it.top < pickup.line.top
                }
                .sortedBy { it.top }
                .firstOrNull()
                ?.amount
        }

        if (price == null) {
            return DidiSemanticResult(
                status = DidiSemanticResult.Status.REJECT,
                mode = classifier.result,
                pickup = pickup,
                trip = trip,
                classifier = classifier,
                reason = "PRICE_CANDIDATE_NOT_FOUND"
            )
        }

        // Both modes use the mean of the minimum and desired rates and round to the nearest 100.
        // For example, km rates 800 and 1200 with 1.2 + 6.35 km give 7550, which is 75.5 hundreds,
        // rounded half up to 7600.
        val targetPrice = if (pricing.calculationByHour) {
            val value = ((pricing.minimumPerHour + pricing.desiredPerHour) / 2.0) *
                (pickup.minutes + trip.minutes) / 60.0
            (value / 100.0).roundToLong() * 100L
        } else {
            val value = ((pricing.minimumPerKm + pricing.desiredPerKm) / 2.0) *
                (pickup.distanceKm + trip.distanceKm)
            (value / 100.0).roundToLong() * 100L
        }

        // Alternatives are amounts below the trip line that exceed the offered price. They are
        // ordered top to bottom, the first of each value is kept, and at most three remain.
        val alternatives = if (classifier.result == DidiOfferType.PTP) {
            lines.asSequence()
                .filter { it.top > trip.line.bottom }
                .flatMap { line ->
                    extractPrices(line.text).asSequence().map { line.top to it }
                }
                .filter { (_, value) -> value > price }
                .sortedBy { (top, _) -> top }
                .distinctBy { (_, value) -> value }
                .take(3)
                .map { (_, value) -> value.toDouble() }
                .toList()
        } else {
            emptyList()
        }

        // The PTP order is: the offered price if it meets the target, else the cheapest
        // alternative at or above it, else typing the target. For example, price 6000, target 7600
        // and alternatives 7000, 8000, 9000 lead to accepting 8000.
        val (effectivePrice, action) = when (classifier.result) {
            DidiOfferType.PTP -> {
                val acceptable = alternatives
                    .filter { it >= targetPrice }
                    .minOrNull()
                when {
                    price >= targetPrice -> price to "ACEPTAR ${formatPrice(price)}"
                    acceptable != null -> acceptable to "ACEPTAR ${formatPrice(acceptable)}"
                    else -> targetPrice.toDouble() to "TIPEAR ${formatPrice(targetPrice.toDouble())}"
                }
            }
            else -> price to ""
        }

        return DidiSemanticResult(
            status = DidiSemanticResult.Status.SUCCESS,
            mode = classifier.result,
            offeredPrice = price,
            effectivePrice = effectivePrice,
            pickup = pickup,
            trip = trip,
            alternatives = alternatives,
            suggestedAction = action,
            classifier = classifier
        )
    }

    fun extractLines(
        lines: List<DidiFullOcrLine>,
        frameHeight: Int
    ): List<DidiOcrLine> =
        DidiLogicalOcrView.fromFull(lines, frameHeight).map { line ->
            DidiOcrLine(
                text = line.text,
                top = line.top,
                bottom = line.bottom,
                left = line.left,
                right = line.right
            )
        }

    /**
     * A line counts only if its normalized text has a 1–3 digit minutes value and a number
     * followed by km or m. Meters are divided by 1000, so "5 min 850 m" gives 0.85 km before
     * recovery.
     */
    fun extractMetrics(lines: List<DidiOcrLine>): List<DidiMetric> =
        lines.mapNotNull { line ->
            val text = DidiMetricTextNormalizer.normalizeMetric(line.text)
            val minutes = Regex("""(\d{1,3})\s*min\b""")
                .find(text)
                ?.groupValues
                ?.get(1)
                ?.toIntOrNull() ?: return@mapNotNull null
            val distance = Regex("""([0-9]+(?:[.,][0-9]+)?)\s*(km|m)\b""")
                .find(text)
                ?: return@mapNotNull null
            val rawDistance = distance.groupValues[1].replace(',', '.').toDoubleOrNull()
                ?: return@mapNotNull null
            val distanceKm = if (distance.groupValues[2] == "m") {
                rawDistance / 1000.0
            } else {
                rawDistance
            }
            // Recovery is told whether the matched number had a separator and how many minutes the
            // segment took.
            val recovery = DistanceDecimalRecovery.recover(
                rawDistanceKm = distanceKm,
                hadDecimalSeparator = distance.groupValues[1].any { it == '.' || it == ',' },
                segmentTimeMin = minutes
            )
            DidiMetric(minutes, recovery.distanceKm, line)
        }

    /**
     * A "$" is required, then thousands grouped with dots or commas, or four or more bare digits.
     * Separators are stripped, so "$ 12.500" gives 12500, while "$950" does not match.
     */
    fun extractPrices(text: String): List<Long> =
        Regex("""\$\s*([0-9]{1,3}(?:[.,][0-9]{3})+|[0-9]{4,})""")
            .findAll(text)
            .mapNotNull { it.groupValues[1].replace(".", "").replace(",", "").toLongOrNull() }
            .toList()

    /**
     * Uses the same minutes pattern as extractMetrics and returns null when there is no match.
     */
    fun extractMinutes(text: String): Int? =
        Regex("""(\d{1,3})\s*min\b""")
            .find(DidiMetricTextNormalizer.normalizeMetric(text))
            ?.groupValues
            ?.get(1)
            ?.toIntOrNull()

    /**
     * Unlike extractMetrics, this result skips decimal recovery.
     */
    fun extractDistanceKm(text: String): Double? {
        val match = Regex("""([0-9]+(?:[.,][0-9]+)?)\s*(km|m)\b""")
            .find(DidiMetricTextNormalizer.normalizeMetric(text)) ?: return null
        val value = match.groupValues[1].replace(',', '.').toDoubleOrNull() ?: return null
        return if (match.groupValues[2] == "m") value / 1000.0 else value
    }

    fun normalizeText(text: String): String = DidiMetricTextNormalizer.normalize(text)

    /**
     * Formats with US grouping and no decimals, then swaps the commas for dots, so 7600.0 becomes
     * "7.600".
     */
    private fun formatPrice(value: Double): String {
        val plain = String.format(Locale.US, "%,.0f", value)
        return plain.replace(',', '.')
    }
}
