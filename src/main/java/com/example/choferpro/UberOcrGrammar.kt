/*
 * Matches recognized text against fixed Spanish screen phrases and ride service names. The public
 * regexes let callers tell screen states apart. normalizeLine collapses whitespace before any
 * matching, and normalizeForAnchors also strips accents and lowercases for comparisons that ignore
 * accents.
 */
package com.example.choferpro

import java.text.Normalizer

object UberOcrGrammar {
    val radarLongRegex = Regex("Radar\\s+de\\s+solicitud\\s+de\\s+viaje", RegexOption.IGNORE_CASE)
    val radarShortRegex = Regex("Radar\\s+de\\s+viajes", RegexOption.IGNORE_CASE)
    val assignedRegex = Regex("Asignado\\s+a\\s+un\\s+viaje", RegexOption.IGNORE_CASE)
    val navigationRegex = Regex("C[o\u00f3]mo\\s+iniciar\\s+la\\s+navegaci[o\u00f3]n", RegexOption.IGNORE_CASE)
    val noOfferConnectedRegex = Regex("Est[a\u00e1]s\\s+conectado", RegexOption.IGNORE_CASE)
    val noOfferSearchingRegex = Regex("Buscando\\s+viajes", RegexOption.IGNORE_CASE)
    /**
     * The ^ and $ anchors mean the whole input must be exactly one of these phrases.
     */
    val radarCtaRegex = Regex("^(?:Viaje\\s+disponible|Me\\s+interesa)$", RegexOption.IGNORE_CASE)

    /**
     * An optional leading "2 " comes first, then Uber X or Uber Priority with optional
     * Exclusivo/Exclusiva, or Juntos. Group 1 stays empty for Juntos.
     */
    private val serviceRegex = Regex(
        "^(?:(?:2\\s+)?Uber\\s*(X|Priority)(?:\\s+Exclusiv[oa])?|(?:2\\s+)?Juntos)$",
        RegexOption.IGNORE_CASE
    )

    fun normalizeLine(text: String): String = text.trim().replace(Regex("\\s+"), " ")

    fun normalizeForAnchors(text: String): String {
        val n = Normalizer.normalize(normalizeLine(text), Normalizer.Form.NFD)
        // NFD splits accented letters into base letters plus combining marks, so removing \p{M}
        // turns "Cómo" into "como".
        return n.replace(Regex("\\p{M}+"), "").lowercase()
    }

    /**
     * For example, "2  uberx exclusiva" normalizes to single spaces and matches with group "x", so
     * it returns "UberX". Text that does not match returns null.
     */
    fun parseService(text: String): String? {
        val match = serviceRegex.matchEntire(normalizeLine(text)) ?: return null
        val suffix = match.groupValues[1]
        return when {
            suffix.equals("Priority", ignoreCase = true) -> "Uber Priority"
            // The "Juntos" alternative has no capture group, so check the whole match
            match.value.endsWith("Juntos", ignoreCase = true) -> "Juntos"
            else -> "UberX"
        }
    }

    fun isService(text: String): Boolean = parseService(text) != null
}
