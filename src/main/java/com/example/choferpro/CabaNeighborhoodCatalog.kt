/*
 * Picks the neighborhood named in the last comma- or dash-separated segment of an address by
 * comparing accent-free uppercase word forms.
 */
package com.example.choferpro

import java.text.Normalizer

object CabaNeighborhoodCatalog {
    val all: List<CabaNeighborhood> = CabaNeighborhood.entries

    fun findMentioned(rawText: String?): CabaNeighborhood? {
        // Only the text after the last ',' or ' - ' is checked, so "Calle 1 - Villa X" tests
        // "VILLA X".
        val text = normalize(rawText.orEmpty().split(Regex("""\s*(?:,| - )\s*""")).lastOrNull().orEmpty())
        if (text.isBlank()) return null
        // Longest names are tried first, so a multi-word name wins over a shorter name inside it.
        return all.sortedByDescending { normalize(it.displayName).length }.firstOrNull { candidate ->
            val normalizedToken = normalize(candidate.displayName)
            val parts = normalizedToken.split(' ')
            text.split(' ').containsAll(parts) &&
                    Regex("(^| )${Regex.escape(normalizedToken)}( |$)").containsMatchIn(text)
        }
    }

    /**
     * normalize("Núñez-Saavedra") gives "NUNEZ SAAVEDRA".
     */
    fun normalize(value: String?): String {
        return Normalizer.normalize(value.orEmpty(), Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .uppercase()
            .replace(Regex("[^A-Z0-9]+"), " ")
            .trim()
            .replace(Regex(" +"), " ")
    }
}
