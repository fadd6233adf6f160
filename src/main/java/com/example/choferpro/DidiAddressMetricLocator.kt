/*
 * Finds where a given line sits in a list of recognized lines, either by matching normalized text
 * and the closest position or by reading a minutes-and-distance metric out of each line. Every
 * finder returns the chosen index, or -1 when no line qualifies. findIndexAfter and
 * findIndexForMetric take a previous index so callers can step forward through repeated matches.
 * Text comparisons go through normalize, so differences in case and spacing are ignored.
 */
package com.example.choferpro

import java.util.Locale

internal object DidiAddressMetricLocator {

    // Captures minutes, distance value and distance unit (km or m) from a line.
    private val metricPattern = Regex(
        "(?i)(?:^|\\s|A\\s*)(\\d+)\\s*min\\b.*?\\(?\\s*([0-9]+(?:[.,][0-9]+)?)\\s*(km|m)\\b"
    )

    /**
     * Among lines whose normalized text equals the metric's text, picks the one with the smallest
     * combined top and bottom offset, and breaks ties by the left and right offset. For example,
     * tops 2 apart and bottoms 3 apart score 5.
     */
    fun findIndex(lines: List<DidiAddressLine>, metric: DidiAddressLine): Int {
        val normalizedText = normalize(metric.text)
        return lines.withIndex()
            .filter { (_, line) -> normalize(line.text) == normalizedText }
            .minWithOrNull(
                compareBy<IndexedValue<DidiAddressLine>> {
                    kotlin.math.abs(it.value.top - metric.top) +
                        kotlin.math.abs(it.value.bottom - metric.bottom)
                }.thenBy {
                    kotlin.math.abs(it.value.left - metric.left) +
                        kotlin.math.abs(it.value.right - metric.right)
                }
            )?.index ?: -1
    }

    /**
     * Only lines strictly after previousIndex qualify, and ties in vertical offset go to the
     * earliest index.
     */
    fun findIndexAfter(
        lines: List<DidiAddressLine>,
        metric: DidiAddressLine,
        previousIndex: Int
    ): Int {
        val normalizedText = normalize(metric.text)
        return lines.withIndex()
            .filter { (index, line) ->
                index > previousIndex && normalize(line.text) == normalizedText
            }
            .minWithOrNull(
                compareBy<IndexedValue<DidiAddressLine>> {
                    kotlin.math.abs(it.value.top - metric.top) +
                        kotlin.math.abs(it.value.bottom - metric.bottom)
                }.thenBy { it.index }
            )?.index ?: -1
    }

    /**
     * Returns the first line after previousIndex whose parsed metric agrees; the default of -1
     * searches from the start.
     */
    fun findIndexForMetric(
        lines: List<DidiAddressLine>,
        minutes: Int,
        distanceKm: Double,
        previousIndex: Int = -1
    ): Int {
        return lines.withIndex()
            .filter { (index, _) -> index > previousIndex }
            .mapNotNull { indexed ->
                val match = metricPattern.find(indexed.value.text) ?: return@mapNotNull null
                val parsedMinutes = match.groupValues[1].toIntOrNull() ?: return@mapNotNull null
                val rawDistance = match.groupValues[2].replace(',', '.').toDoubleOrNull()
                    ?: return@mapNotNull null
                // The unit "m" is scaled to kilometres, so "850 m" becomes 0.85 and matches 0.9
                // km, since the gap of 0.05 is within the tolerance.
                val parsedDistanceKm = when {
                    match.groupValues[3].equals("m", ignoreCase = true) -> rawDistance / 1000.0
                    else -> rawDistance
                }
                // A line matches when minutes are equal and the distance is within 0.06 km.
                indexed to (
                    parsedMinutes == minutes &&
                        kotlin.math.abs(parsedDistanceKm - distanceKm) <= 0.06
                    )
            }
            .filter { (_, matches) -> matches }
            .minWithOrNull(compareBy<Pair<IndexedValue<DidiAddressLine>, Boolean>> {
                it.first.index
            })?.first?.index ?: -1
    }

    private fun normalize(raw: String): String {
        return raw.lowercase(Locale.ROOT)
            .trim()
            .replace(Regex("\\s+"), " ")
    }
}
