/*
 * Builds short fingerprints of a card detection so that repeated frames can be compared. One
 * digest combines the verdict, the counts and the bounds with each OCR line's type, numbers and
 * position. The other samples the bitmap inside the candidate bounds on a grid. Positions are
 * rounded to 16 pixels and colors to 4 bits per channel, so small shifts still give the same
 * digest. Both end in the same truncated SHA-256, and nothing is stored between calls.
 */
package com.example.choferpro

import android.graphics.Bitmap
import java.security.MessageDigest

internal object CardVisualDiagnostics {
    /**
     * Missing bounds are written as -1, so a null edge and a real edge give different strings.
     */
    fun ocrStructureDigest(lines: List<DidiOcrLine>, observation: CardCandidateObservation): String {
        val canonical = buildString {
            append("r=").append(observation.result)
            append(";p=").append(observation.priceCandidateCount)
            append(";m=").append(observation.completeMetricCount)
            append(";b=")
                .append(observation.candidateTop ?: -1).append(',')
                .append(observation.candidateBottom ?: -1).append(',')
                .append(observation.candidateLeft ?: -1).append(',')
                .append(observation.candidateRight ?: -1)
            // Lines are sorted by top, so the digest follows reading order and not list order;
            // blank lines are dropped.
            lines.asSequence()
                .filter { it.text.isNotBlank() }
                .sortedBy { it.top }
                .forEach { line ->
                    val normalized = line.text.lowercase()
                    // M = metric, C = call to action, P = price, O = other
                    val type = when {
                        // Order matters: a line holding both "km" and "$" is typed M, not P.
                        normalized.contains("min") || normalized.contains("km") || normalized.contains(" m") -> "M"
                        normalized.contains("pon") || normalized.contains("acept") -> "C"
                        normalized.contains("\$") -> "P"
                        else -> "O"
                    }
                    // Takes integers or decimals with either separator; "12,5 km" yields "12,5".
                    val numbers = Regex("""\d+(?:[.,]\d+)?""").findAll(normalized).joinToString(",") { it.value }
                    append(";").append(type).append(':')
                        .append(numbers).append(':')
                        .append(quantize(line.top)).append(',')
                        .append(quantize(line.bottom)).append(',')
                        .append(quantize(line.left ?: -1)).append(',')
                        .append(quantize(line.right ?: -1))
                }
        }
        // The output is 24 hex characters, since only the first 12 hash bytes are kept.
        return sha256(canonical)
    }

    /**
     * Null bounds fall back to the full bitmap edges, and every edge is clamped inside the image.
     */
    fun visualRegionDigest(bitmap: Bitmap, bounds: CardCandidateObservation): String {
        val left = (bounds.candidateLeft ?: 0).coerceIn(0, bitmap.width)
        val top = (bounds.candidateTop ?: 0).coerceIn(0, bitmap.height)
        val right = (bounds.candidateRight ?: bitmap.width).coerceIn(left, bitmap.width)
        val bottom = (bounds.candidateBottom ?: bitmap.height).coerceIn(top, bitmap.height)
        // Right and bottom can't fall below left and top after clamping, so equal edges mean an
        // empty region, which gives "NA".
        if (right <= left || bottom <= top) return "NA"
        val regionWidth = right - left
        val regionHeight = bottom - top
        // At most 32 by 32 samples; a 10-pixel-wide region gets one sample per column.
        val gridWidth = minOf(32, regionWidth)
        val gridHeight = minOf(32, regionHeight)
        val samples = IntArray(gridWidth * gridHeight)
        for (y in 0 until gridHeight) {
            // Integer step; with a region height of 100 and a grid of 32, row 31 reads source row
            // top + 96.
            val sourceY = top + (y * regionHeight / gridHeight)
            for (x in 0 until gridWidth) {
                val sourceX = left + (x * regionWidth / gridWidth)
                val pixel = bitmap.getPixel(sourceX, sourceY)
                // Keep only the upper nibble of each RGB channel, dropping alpha
                val gray = ((pixel and 0xF0F0F0) shr 4)
                samples[y * gridWidth + x] = gray
            }
        }
        // The grid size goes into the hash, so the same samples laid out in different shapes give
        // different digests.
        return visualDigest(samples, gridWidth, gridHeight)
    }

    fun visualDigest(samples: IntArray, width: Int, height: Int): String =
        sha256("${width}x${height}:${samples.joinToString(",")}")

    /**
     * Rounds down to a multiple of 16, so 37 becomes 32; any negative value becomes -1.
     */
    private fun quantize(value: Int): Int = if (value < 0) -1 else value / 16 * 16

    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .take(12).joinToString("") { "%02x".format(it) }
}
