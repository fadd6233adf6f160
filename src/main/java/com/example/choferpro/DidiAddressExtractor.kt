/*
 * Extracts origin and destination addresses from OCR text rows of a ride offer, anchored on two
 * metric rows: the pickup metric and the trip metric. extract takes the rows between the two
 * metrics as the origin and the rows after the trip metric, up to the first price or action row,
 * as the destination. A row must sit horizontally near its anchor and must not be a metric, a
 * price or a UI label. When a side finds nothing and the metrics are adjacent, the rescue
 * functions search outward for rows with a street number or address words. build joins the chosen
 * rows and scores them from 50 to 100.
 */
package com.example.choferpro

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

internal object DidiAddressExtractor {
    /**
     * Matches time-distance rows such as "5 min (1.2 km)": a minute count followed later on the
     * row by a parenthesized km or m value.
     */
    private val metric = Regex("""(?i)\b\d+\s*min\b.*\([^)]*(?:km|m)\)""")
    private val money = Regex("""(?i)(?:\$|ARS)\s*[0-9]""")
    /**
     * Two- to five-digit runs count as street numbers; they add confidence in build and qualify
     * rows for rescue.
     */
    private val streetNumber = Regex("""\b\d{2,5}\b""")
    /**
     * Each run of two or more letters, Spanish accented letters included, counts as one word.
     */
    private val letters = Regex("""[A-Za-zÁÉÍÓÚÜÑáéíóúüñ]{2,}""")
    /**
     * Matched as lowercase substrings, so any row containing one of these tokens, e.g. "Pago en
     * efectivo", is treated as noise.
     */
    private val noiseTokens = listOf(
        "aceptar",
        "rechazar",
        "compartir",
        "editar",
        "efectivo",
        "tarjeta",
        "parada(s)",
        "paradas",
        "viajes",
        "viaje:",
        "puntos",
        "punto",
        "tipear",
        "total",
        "$/km",
        "$/h",
        "choferpro",
        "cpro",
        "tarifa de aeropuerto",
        "incluido",
        "evaluación de seguridad",
    )

    fun extract(
        lines: List<DidiAddressLine>,
        pickupMetricIndex: Int,
        tripMetricIndex: Int,
    ): DidiAddressResult {
        // Indices outside the list, or a trip metric that is not after the pickup metric, yield no
        // addresses and zero confidence.
        if (
            pickupMetricIndex !in lines.indices ||
            tripMetricIndex !in lines.indices ||
            tripMetricIndex <= pickupMetricIndex
        ) {
            return DidiAddressResult(null, null, 0, 0)
        }
        val pickupMetric = lines[pickupMetricIndex]
        val tripMetric = lines[tripMetricIndex]

        val originOrdinal = lines.subList(pickupMetricIndex + 1, tripMetricIndex)
            .filter { isCandidate(it, pickupMetric) }
        // Reading stops at the first hard stop, so price or button rows below the address, and
        // anything after them, are never used.
        val destinationOrdinal = lines.drop(tripMetricIndex + 1)
            .takeWhile { !isHardStop(it.text) }
            .filter { isCandidate(it, tripMetric) }

        // When no rows sit in the ordinary position, fall back to a bounded
        // search around the metrics (see rescueOrigin / rescueDestination).
        val originCandidates = originOrdinal.ifEmpty {
            rescueOrigin(lines, pickupMetricIndex, tripMetricIndex, pickupMetric)
        }
        val destinationCandidates = destinationOrdinal.ifEmpty {
            rescueDestination(lines, pickupMetricIndex, tripMetricIndex, tripMetric)
        }
        val origin = build(originCandidates)

        // Drop destination rows whose normalized text already belongs to the origin.
        val originLineKeys = originCandidates.map { normalizeAddressLine(it.text) }.toSet()
        // Keys are compared after normalizeAddressLine, so "Av. X , 12" and "av. x,12" count as
        // the same row.
        val destinationEvidence = destinationCandidates.filter { normalizeAddressLine(it.text) !in originLineKeys }
        // Keeps only the last two surviving rows: with rows A, B and C, the destination is built
        // from B and C.
        val destination = build(selectFinalAddressBlock(destinationEvidence))
        return DidiAddressResult(
            origin.first,
            destination.first,
            origin.second,
            destination.second,
        )
    }

    private fun rescueOrigin(
        lines: List<DidiAddressLine>,
        pickupIndex: Int,
        tripIndex: Int,
        pickup: DidiAddressLine,
    ): List<DidiAddressLine> {
        // Origin recovery is only allowed when the trip metric is immediately
        // after pickup.
        if (tripIndex != pickupIndex + 1) return emptyList()
        // Walks upward from the pickup metric, nearest row first, and stops at a hard stop. It
        // keeps the two nearest strong rows, then reverses them back into top-to-bottom order.
        return lines.take(pickupIndex)
            .asReversed()
            .takeWhile { !isHardStop(it.text) }
            .filter { isStrongRescueCandidate(it, pickup) }
            .take(2)
            .asReversed()
    }

    private fun rescueDestination(
        lines: List<DidiAddressLine>,
        pickupIndex: Int,
        tripIndex: Int,
        trip: DidiAddressLine,
    ): List<DidiAddressLine> {
        if (tripIndex != pickupIndex + 1) return emptyList()
        // Leading fare rows such as "Tarifa dinámica $1500" are skipped first, because their money
        // text would otherwise hit isHardStop and end the search at once.
        return lines.drop(tripIndex + 1)
            .dropWhile { isSkippableFareMetadata(it.text) }
            .takeWhile { !isHardStop(it.text) }
            .filter { isStrongRescueCandidate(it, trip) }
            .take(2)
    }

    private fun isStrongRescueCandidate(
        line: DidiAddressLine,
        anchor: DidiAddressLine,
    ): Boolean =
        isCandidate(line, anchor) &&
            (streetNumber.containsMatchIn(line.text) || looksLikeAddressVocabulary(line.text))

    private fun isSkippableFareMetadata(raw: String): Boolean {
        val normalized = normalize(raw)
        return money.containsMatchIn(raw) && (
            normalized.contains("tarifa") ||
                normalized.contains("dinamica") ||
                normalized.contains("dinámica")
            )
    }

    private fun isCandidate(
        line: DidiAddressLine,
        anchor: DidiAddressLine,
    ): Boolean {
        val text = line.text.trim()
        if (text.length < 4) return false
        if (metric.containsMatchIn(text)) return false
        if (money.containsMatchIn(text)) return false
        if (isNoise(text)) return false
        // Keep rows that overlap the anchor horizontally or start near its left edge.
        val anchorWidth = (anchor.right - anchor.left).coerceAtLeast(1)
        val overlap = min(line.right, anchor.right) - max(line.left, anchor.left)
        val horizontallyRelated = overlap > 0 || abs(line.left - anchor.left) <= anchorWidth
        if (!horizontallyRelated) return false
        // Text is already at least four characters long here, so any row with one or more words
        // passes, while a row like "12 34" with no words fails.
        val wordCount = letters.findAll(text).count()
        // One-word rows are allowed here; build() still requires two words overall.
        return wordCount >= 2 || (wordCount == 1 && text.length >= 4)
    }

    private fun build(lines: List<DidiAddressLine>): Pair<String?, Int> {
        if (lines.isEmpty()) return null to 0
        val normalized = lines.map { it.text.trim().replace(Regex("""\s+"""), " ") }
            .filter { !isNoise(it) }
        if (normalized.isEmpty()) return null to 0
        val joined = normalized.joinToString(", ")
        val words = letters.findAll(joined).count()
        // A single word such as "Centro" gives no address, even though isCandidate accepts
        // one-word rows.
        if (words < 2) return null to 0

        // Example: the single row "Av. Corrientes 1234" scores 50+25+10+10+5 = 100, the highest
        // possible total.
        var confidence = 50
        if (streetNumber.containsMatchIn(joined)) confidence += 25
        if (normalized.size in 1..2) confidence += 10
        if (joined.length in 8..120) confidence += 10
        if (normalized.any { looksLikeAddressVocabulary(it) }) confidence += 5
        return joined to confidence.coerceAtMost(100)
    }

    private fun selectFinalAddressBlock(
        lines: List<DidiAddressLine>,
    ): List<DidiAddressLine> =
        if (lines.size <= 2) lines else lines.takeLast(2)

    private fun normalizeAddressLine(raw: String): String =
        raw.lowercase().trim()
            .replace(Regex("""\s+"""), " ")
            .replace(Regex("""\s*,\s*"""), ",")

    private fun isHardStop(raw: String): Boolean {
        val normalized = normalize(raw)
        return money.containsMatchIn(raw) ||
            normalized.contains("aceptar") ||
            normalized.contains("rechazar") ||
            normalized.contains("compartir") ||
            normalized.contains("compatibilidad") ||
            normalized.contains("efectivo") ||
            normalized.contains("tarjeta") ||
            normalized.contains("editar")
    }

    private fun isNoise(raw: String): Boolean {
        val normalized = normalize(raw)
        if (noiseTokens.any(normalized::contains)) return true
        // Rows made only of digits, dots and commas, optionally followed by x or a star, are
        // dropped as noise, e.g. "4.95 ★".
        if (Regex("""(?i)^\s*[0-9.,]+\s*(?:x|★|⭐)?\s*$""").matches(raw)) return true
        return false
    }

    private fun looksLikeAddressVocabulary(raw: String): Boolean {
        val normalized = normalize(raw)
        // "av. ", "calle " and similar tokens need a following character, because normalize has
        // already trimmed trailing spaces from the row.
        return listOf("av. ", "avenida ", "calle ", "boulevard ", "bulevar ", "ruta ", "caba", "buenos aires")
            .any(normalized::contains)
    }

    private fun normalize(raw: String): String =
        raw.lowercase().trim()
}
