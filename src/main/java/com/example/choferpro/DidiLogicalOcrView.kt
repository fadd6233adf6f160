/*
 * Converts raw OCR lines into lines measured from a cut at 35% of frame height, dropping lines
 * with missing or malformed edges and lines centred above the cut.
 */
package com.example.choferpro

import kotlin.math.floor

object DidiLogicalOcrView {

    fun fromFull(lines: List<DidiFullOcrLine>, frameHeight: Int): List<DidiLogicalOcrLine> {
        if (frameHeight <= 0) return emptyList()

        // Lines centred in the top 35% of the frame are dropped; the rest are shifted up by that amount.
        val offset = floor(frameHeight * 0.35).toInt()

        return lines.mapNotNull { line ->

            val l = line.left ?: return@mapNotNull null
            val t = line.top ?: return@mapNotNull null
            val r = line.right ?: return@mapNotNull null
            val b = line.bottom ?: return@mapNotNull null

            // A negative origin, or zero or inverted width or height, makes the box unusable.
            if (l < 0 || t < 0 || r <= l || b <= t) return@mapNotNull null

            val centerY = (t + b) / 2.0
            // Example: frameHeight 1000 gives offset 350; top 340, bottom 370 centres at 355, so
            // the line is kept with top -10 and bottom 20.
            if (centerY < offset) return@mapNotNull null

            DidiLogicalOcrLine(
                text = line.text,
                left = l,
                top = t - offset,
                right = r,
                bottom = b - offset
            )
        }
    }
}
