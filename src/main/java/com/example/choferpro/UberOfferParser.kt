/*
 * Turns OCR text lines read from a screen region showing a ride offer into a structured offer with
 * category, price, pickup and trip metrics. The diagnostic parse keeps only lines whose boxes fit
 * the region, then looks for category, price, pickup and trip in that order. Each block must fall
 * in its own vertical band and sit below the previous block's center, and missing blocks give
 * REJECTED or PARTIAL results with a reason string. Found values are then normalized: the price
 * gets an ARS prefix, durations become minutes, OCR letters in numbers are fixed, and the trip
 * distance may be divided by ten when a per-km line agrees. The deprecated overload ignores
 * geometry and returns a legacy offer or null.
 */
package com.example.choferpro

import java.util.Locale
import kotlin.math.abs

object UberOfferParser {
    /**
     * The optional whitespace lets "UberX" and "Uber X" both match.
     */
    private val categoryPattern = Regex("""(?i)\b(?:Uber\s*X|Uber\s+Priority|Juntos)\b""")
    private val unsupportedCategoryPattern = Regex("""(?i)\b(?:Comfort|Radar)\b""")
    private val contextPattern = Regex("""(?i)\bExclusivo\b""")
    /**
     * Under (?i) the digit class also accepts "I" and "i" as an OCR reading of "1", so "ARS
     * I2.500" still counts as a price.
     */
    private val pricePattern = Regex("""(?i)(?:(?:ARS|\$)\s*[0-9I][0-9I.,]*|[0-9I][0-9I.,]*\s*ARS\b)""")
    /**
     * The "A\s*" branch lets a digit glued to a letter match, as in "A5 min", where no word
     * boundary precedes the 5.
     */
    private val minutesPattern = Regex("""(?i)(?:\b|A\s*)([0-9]+)\s*min\b""")
    private val durationPattern = Regex("""(?i)(?:(\d+)\s*h\s*)?(\d+)\s*min\b""")
    private val hoursDurationPattern = Regex("""(?i)(\d+)\s*h\s*(\d+)\s*min\b""")
    private val distancePattern = Regex("""(?i)\b([0-9]+(?:[.,][0-9]+)?|[LI][0-9]+)\s*km\b""")
    private val ctaPattern = Regex("""(?i)\bAceptar\b""")
    private val estimatedPerKmPattern =
        Regex("""(?i)(?:ARS|\$)\s*([0-9][0-9.,]*)\s*/\s*km\b""")

    /**
     * Bands are fractions of the region height and are tested against a box's vertical center.
     * They overlap, so only the "below the previous block" checks in parse keep the blocks apart.
     */
    private const val CATEGORY_Y_MIN = 0.06
    private const val CATEGORY_Y_MAX = 0.47
    private const val PRICE_Y_MIN = 0.04
    private const val PRICE_Y_MAX = 0.60
    private const val PICKUP_Y_MIN = 0.44
    private const val PICKUP_Y_MAX = 0.84
    private const val TRIP_Y_MIN = 0.56
    private const val TRIP_Y_MAX = 0.96
    private const val CTA_Y_MIN = 0.92
    private const val CTA_Y_MAX = 1.0

    /**
     * Each lookup takes the first matching line in input order, so list order decides between
     * candidates that pass the same checks.
     */
    fun parse(input: UberOfferParserInput): UberOfferParserResult {
        if (input.roiWidth <= 0 || input.roiHeight <= 0) {
            return result(
                status = UberOfferParserStatus.INDETERMINATE,
                reason = "invalid_roi_dimensions"
            )
        }

        // All searches below use only these lines, except the accept-button check.
        val lines = input.lines.filter { boundsAreValid(it.bounds, input.roiWidth, input.roiHeight) }
        // A category inside its band is preferred; otherwise a match anywhere in the region is
        // used.
        val category = lines.firstOrNull {
            categoryPattern.containsMatchIn(it.rawText) && inYBand(it.bounds, input.roiHeight, CATEGORY_Y_MIN, CATEGORY_Y_MAX)
        } ?: lines.firstOrNull { categoryPattern.containsMatchIn(it.rawText) }
        val hasUnsupportedCategory = lines.any { unsupportedCategoryPattern.containsMatchIn(it.rawText) }
        // An unsupported category rejects only when no supported one was found, so a screen
        // showing both "UberX" and "Comfort" still goes on.
        if (category == null && hasUnsupportedCategory) {
            return result(UberOfferParserStatus.REJECTED, "unsupported_category")
        }

        // Each block must sit below the previous one on screen.
        val categoryCenter = category?.let { centerY(it.bounds, input.roiHeight) } ?: 0.0
        // Without a category the center is 0.0, so any price inside its band passes the ordering
        // check.
        val price = lines.firstOrNull {
            isEligibleMainPriceText(it.rawText) && inYBand(it.bounds, input.roiHeight, PRICE_Y_MIN, PRICE_Y_MAX) &&
                centerY(it.bounds, input.roiHeight) > categoryCenter
        }
        val priceCenter = price?.let { centerY(it.bounds, input.roiHeight) } ?: 0.0
        // Lines containing "viaje" are skipped here so the trip line, which also has minutes and
        // km, is not taken as the pickup.
        val pickup = lines.firstOrNull {
            val metricBoxText = pickupMetricText(it.rawText)
            minutesPattern.containsMatchIn(metricBoxText) && distancePattern.containsMatchIn(metricBoxText) &&
                !isTripMetricText(it.rawText) &&
                inYBand(it.bounds, input.roiHeight, PICKUP_Y_MIN, PICKUP_Y_MAX) &&
                centerY(it.bounds, input.roiHeight) > priceCenter
        }
        val pickupCenter = pickup?.let { centerY(it.bounds, input.roiHeight) } ?: 0.0
        // The OCR duration fix only feeds the minutes check; the distance is matched on the raw
        // text.
        val trip = lines.firstOrNull {
            minutesPattern.containsMatchIn(normalizeTripDurationOcr(it.rawText)) && distancePattern.containsMatchIn(it.rawText) &&
                inYBand(it.bounds, input.roiHeight, TRIP_Y_MIN, TRIP_Y_MAX) &&
                centerY(it.bounds, input.roiHeight) > pickupCenter
        }

        // A missing category outranks missing blocks. Otherwise the reason lists what is missing,
        // e.g. "missing_price_trip".
        if (price == null || pickup == null || trip == null) {
            if (category == null) {
                return result(UberOfferParserStatus.REJECTED, "missing_supported_category")
            }
            return result(
                status = UberOfferParserStatus.PARTIAL,
                reason = missingReason(price == null, pickup == null, trip == null)
            )
        }

        // The regex already matched this line during the search, but extracting the two metrics
        // can still fail, which also gives PARTIAL.
        val normalizedPrice = price.rawText.let(pricePattern::find)?.value?.let(::normalizePrice)
        val pickupPair = metricPair(pickupMetricText(pickup.rawText))
        val tripPair = metricPair(trip.rawText)
        if (normalizedPrice == null || pickupPair == null || tripPair == null) {
            return result(
                status = UberOfferParserStatus.PARTIAL,
                reason = "incomplete_metric_or_price_value"
            )
        }
        // The per-km estimate is searched across all kept lines without a band, and the first one
        // with digits wins.
        val estimatedPerKm = lines
            .mapNotNull { estimatedPerKmPattern.find(it.rawText)?.groupValues?.getOrNull(1) }
            .mapNotNull(::parseMoneyDigits)
            .firstOrNull()
        val tripDistance = tripPair.second
        val pickupMinutes = pickupPair.first
        // Only the trip distance can change here; the trip minutes pass through as read.
        val recoveredTrip = tripPair.first.let { minutes ->
            minutes to recoverLostTripDecimal(
                price = normalizedPrice,
                pickupKm = pickupPair.second,
                tripKm = tripDistance,
                estimatedPerKm = estimatedPerKm
            )
        }
        val tripMinutes = recoveredTrip.first
        val tripKm = recoveredTrip.second
        val pickupKm = pickupPair.second
        // The context word is taken only from the category line.
        val context = category
            ?.let { contextPattern.find(it.rawText)?.value }
            ?.let(::normalizeWord)
        // This scan uses the unfiltered lines, so a box outside the region still counts if its
        // center lies in the bottom band; lines without bounds fail inYBand.
        val cta = if (
            input.lines.any { ctaPattern.containsMatchIn(it.rawText) && inYBand(it.bounds, input.roiHeight, CTA_Y_MIN, CTA_Y_MAX) }
        ) "ACCEPT" else null
        // Priority is checked before Juntos, and "UberX" is also the name when no category line
        // was found.
        val categoryName = if (category != null && category.rawText.contains("Priority", ignoreCase = true)) {
            "Uber Priority"
        } else {
            if (category != null && category.rawText.contains("Juntos", ignoreCase = true)) "Juntos" else "UberX"
        }

        val accepted = UberOfferObservation(
            categoryName,
            context,
            normalizedPrice,
            pickupMinutes,
            pickupKm,
            tripMinutes,
            tripKm,
            cta,
            UberOfferParserStatus.SUCCESS,
            if (category != null) {
                "spatially_coherent_uberx_offer"
            } else {
                "spatially_coherent_uberx_offer_without_category"
            }
        )
        return UberOfferParserResult(UberOfferParserStatus.SUCCESS, accepted, accepted.reason)
    }

    /**
     * Reads line.text with no bounds. The first two minutes-plus-km lines are taken as pickup and
     * trip, in list order.
     */
    @Deprecated("Use parse(UberOfferParserInput) for the diagnostic parser")
    fun parse(lines: List<UberOcrLine>): UberLegacyParserResult {
        // The service comes from the first line for which UberOcrGrammar.parseService returns a
        // value.
        val category = lines.firstOrNull { UberOcrGrammar.parseService(it.text) != null }
        val price = lines
            .asSequence()
            .filter(::isEligibleMainPriceLine)
            .mapNotNull { line -> pricePattern.find(line.text)?.value?.let(::normalizePrice) }
            .firstOrNull()
        // Unlike the diagnostic path, there is no pickup OCR fix here and no exclusion of "viaje"
        // lines.
        val metricLines = lines.filter { line ->
            minutesPattern.containsMatchIn(line.text) && distancePattern.containsMatchIn(line.text)
        }
        val metric = metricLines.getOrNull(0)?.text?.let { metricPair(it) }
        val trip = metricLines.getOrNull(1)?.text?.let { metricPair(it) }
        // The currency prefix and both separators are dropped, so "ARS1.234,50" becomes 123450
        // and "$ 12.500" becomes 12500.
        val parsedPrice = price
            ?.removePrefix("ARS")
            ?.removePrefix("$")
            ?.trim()
            ?.replace(".", "")
            ?.replace(",", "")
            ?.toLongOrNull()
        val parsedService = category?.let { UberOcrGrammar.parseService(it.text) }
        // Any missing piece gives an empty legacy result instead of a partial status.
        return if (parsedService == null || parsedPrice == null || metric == null || trip == null) {
            UberLegacyParserResult(null)
        } else {
            UberLegacyParserResult(
                OfertaNormalizada(
                    PlataformaOferta.UBER,
                    parsedPrice,
                    metric.first,
                    metric.second,
                    trip.first,
                    trip.second,
                    parsedService,
                    null,
                    null
                )
            )
        }
    }

    /**
     * Gives the legacy path the same price-line filter that the diagnostic path applies to
     * rawText.
     */
    internal fun isEligibleMainPriceLine(line: UberOcrLine): Boolean =
        isEligibleMainPriceText(line.text)

    /**
     * A line with a price is still rejected when it carries a "+", an included or start-fee
     * phrase, or a per-km rate, so "+ARS 500" or "$ 350/km" never becomes the main price.
     */
    private fun isEligibleMainPriceText(rawText: String): Boolean {
        val text = rawText.trim()
        if (!pricePattern.containsMatchIn(text)) return false
        if (text.startsWith("+")) return false
        if (text.contains("+")) return false
        if (Regex("""(?i)\bincluido\b|\bpara\s+inicio\b|\bpor\s+inicio\b""").containsMatchIn(text)) return false
        if (Regex("""(?i)/(?:\s*)km\b""").containsMatchIn(text)) return false
        if (Regex("""(?i)\bpor\s+(?:km|kilometro|kilómetro)\b""").containsMatchIn(text)) return false
        return true
    }

    /**
     * Builds an observation with every field null, carrying only the status and reason.
     */
    private fun result(status: UberOfferParserStatus, reason: String): UberOfferParserResult {
        val observation = UberOfferObservation(null, null, null, null, null, null, null, null, status, reason)
        return UberOfferParserResult(status, observation, reason)
    }

    /**
     * Called only when at least one block is missing; names are joined in the fixed order price,
     * pickup, trip.
     */
    private fun missingReason(priceMissing: Boolean, pickupMissing: Boolean, tripMissing: Boolean): String {
        val missing = buildList {
            if (priceMissing) add("price")
            if (pickupMissing) add("pickup")
            if (tripMissing) add("trip")
        }.joinToString("_")
        return "missing_$missing"
    }

    /**
     * A box must have positive width and height and lie inside the region, counting its edges.
     */
    private fun boundsAreValid(bounds: UberOcrBounds?, width: Int, height: Int): Boolean =
        bounds != null && bounds.left >= 0 && bounds.top >= 0 && bounds.right > bounds.left &&
            bounds.bottom > bounds.top && bounds.right <= width && bounds.bottom <= height

    private fun inYBand(bounds: UberOcrBounds?, height: Int, min: Double, max: Double): Boolean {
        if (bounds == null) return false
        val center = centerY(bounds, height)
        return center in min..max
    }

    /**
     * E.g. top 100, bottom 200, height 1000 gives (150 / 1000) = 0.15.
     */
    private fun centerY(bounds: UberOcrBounds?, height: Int): Double =
        if (bounds == null || height <= 0) 0.0 else ((bounds.top + bounds.bottom) / 2.0) / height

    /**
     * An hours-and-minutes match wins over minutes only. "1 h 5 min 12,3 km" gives 5 + 60 = 65
     * minutes and 12.3 km. The distance is read from the text before the duration fix.
     */
    private fun metricPair(text: String): Pair<Int, Double>? {
        val normalizedText = normalizeTripDurationOcr(text)
        val hoursAndMinutes = hoursDurationPattern.find(normalizedText)
        val minutesOnly = durationPattern.find(normalizedText)
        val duration = hoursAndMinutes ?: minutesOnly
        val hours = hoursAndMinutes?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
        val minutes = duration?.groupValues?.getOrNull(2)?.toIntOrNull()
            ?.let { it + (hours * 60) }
        val distance = distancePattern.find(text)?.groupValues?.getOrNull(1)
            ?.let(::normalizeDistanceToken)?.toDoubleOrNull()
        return if (minutes != null && distance != null) minutes to distance else null
    }

    // OCR often reads a leading "1" as "l" or "i" in trip durations.
    private fun normalizeTripDurationOcr(text: String): String {
        // Only lines mentioning "viaje" are changed. The lookbehind keeps letters inside words, so
        // "Viaje l5 min" becomes "Viaje 15 min".
        if (!text.contains("viaje", ignoreCase = true)) return text
        return Regex("""(?i)(?<![A-Za-z])(?:l|i)(?=\s*\d+\s*min\b)""")
            .replace(text, "1")
    }

    // OCR often reads "A 5 min" as "A S min" or "AAS min".
    private fun pickupMetricText(text: String): String =
        Regex("""(?i)\bA\s*A?S\s*min\b""").replace(text, "A 5 min")

    /**
     * The pickup search uses this to tell the trip line apart from the pickup line.
     */
    private fun isTripMetricText(text: String): Boolean =
        text.contains("viaje", ignoreCase = true)

    // Restores a dropped decimal point in the trip distance when the per-km estimate confirms it.
    private fun recoverLostTripDecimal(
        price: String,
        pickupKm: Double,
        tripKm: Double,
        estimatedPerKm: Double?
    ): Double {
        // Only trips of at least 100 km are checked. E.g. price 12000 at 400/km expects 30 km; a
        // read of 275 becomes 27.5, and with 2.4 km pickup the total of 29.9 is within 3%, so 27.5
        // is returned.
        if (estimatedPerKm == null || estimatedPerKm <= 0.0 || tripKm < 100.0) return tripKm
        val priceValue = price.removePrefix("ARS").let(::parseMoneyDigits) ?: return tripKm
        val expectedTotalKm = priceValue / estimatedPerKm
        val correctedTripKm = tripKm / 10.0
        val correctedTotalKm = pickupKm + correctedTripKm
        val matchesEstimate =
            abs(correctedTotalKm - expectedTotalKm) / expectedTotalKm <= 0.03
        return if (matchesEstimate) correctedTripKm else tripKm
    }

    /**
     * Every non-digit is dropped, including separators, so "1.250,50" gives 125050.0; text with no
     * digits gives null.
     */
    internal fun parseMoneyDigits(value: String): Double? =
        value.filter(Char::isDigit).toDoubleOrNull()

    /**
     * Commas become dots, so "3,2" gives "3.2"; "l5" becomes "L5" and then "1.5".
     */
    private fun normalizeDistanceToken(value: String): String {
        val normalized = value.trim().replace(',', '.').uppercase(Locale.US)
        return if (Regex("""^[LI][0-9]+$""").matches(normalized)) {
            "1." + normalized.drop(1)
        } else normalized
    }

    private fun normalizePrice(value: String): String {
        val normalized = value
            .trim()
            .replace("\\s+".toRegex(), "")
            .uppercase(Locale.US)
        val prefixed = when {
            normalized.endsWith("ARS") && normalized.length > 3 -> "ARS${normalized.removeSuffix("ARS")}"
            else -> normalized
        }
        if (!prefixed.startsWith("ARS")) return prefixed
        val number = prefixed.removePrefix("ARS")
        val corrected = if (number.startsWith("I") && number.drop(1).any(Char::isDigit)) {
            number.replaceFirst('I', '1')
        } else number
        return "ARS$corrected"
    }

    /**
     * Collapses runs of whitespace into single spaces.
     */
    private fun normalizeWord(value: String): String =
        value.trim().replace("\\s+".toRegex(), " ")
}
