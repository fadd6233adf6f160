/*
 * Prepares OCR text for metric matching: normalize lowercases the text, strips accents and turns
 * other symbols into spaces, and normalizeMetric also fixes misread zeros and decimal commas in
 * distances.
 */
package com.example.choferpro

import java.text.Normalizer
import java.util.Locale

object DidiMetricTextNormalizer {
    private val distancePattern = Regex("""\b[0-9]+(?:[.,][0-9]+)?\s*(?:km|m)\b""")
    private val oMinutesPattern = Regex("""(?<![a-z0-9])o(?=\d{1,3}\s*min\b)""")

    fun normalize(text: String): String {
        // Example: "Día: 12 km" becomes "dia 12 km".
        return text
            .lowercase(Locale.ROOT)
            .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
            .replace(Regex("""\p{M}+"""), "")
            .replace(Regex("""[^a-z0-9$.,]+"""), " ")
            .trim()
    }

    fun normalizeMetric(text: String): String {
        val normalized = normalize(text)
        // When a distance is present, a leading 'o' before a minute count is taken as a misread '0'.
        val withMetricO = if (distancePattern.containsMatchIn(normalized)) {
            oMinutesPattern.replace(normalized, "0")
        } else {
            normalized
        }
        // Example: "o5 min 3,2 km" becomes "05 min 3.2 km".
        return distancePattern.replace(withMetricO) { match ->
            match.value.replace(',', '.')
        }
    }
}
