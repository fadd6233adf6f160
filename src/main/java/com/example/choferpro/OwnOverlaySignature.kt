/*
 * Classifies a screen frame by looking for a two-block colour marker inside a region covering the
 * middle 60% of the width and the top quarter of the height. It collects bounding boxes of exactly
 * matching magenta and green pixels through MutableBounds. The frame must be at least 64x128, with
 * one ARGB int per pixel in row-major order. ABSENT means neither colour appears. PRESENT means
 * both blocks are dense enough and magenta lies left of green, with enough vertical overlap and a
 * bounded gap between them. Anything else is AMBIGUOUS.
 */
package com.example.choferpro

object OwnOverlaySignature {
    const val MAGENTA_ARGB = 0xFFFF00FF.toInt()
    const val GREEN_ARGB = 0xFF00FF00.toInt()

    private const val ROI_LEFT_FRACTION = 0.20
    private const val ROI_RIGHT_FRACTION = 0.80
    private const val ROI_BOTTOM_FRACTION = 0.25
    private const val MIN_BLOCK_PIXELS = 8
    private const val MIN_DENSITY = 0.65
    private const val MIN_WIDTH = 64
    private const val MIN_HEIGHT = 128

    fun classify(frame: OverlayPixelFrame): OwnOverlayState {
        if (!hasValidDimensions(frame)) return OwnOverlayState.AMBIGUOUS

        // For example, width 100 scans columns 20 through 79 and height 200 scans rows 0 through
        // 49.
        val left = (frame.width * ROI_LEFT_FRACTION).toInt()
        val right = (frame.width * ROI_RIGHT_FRACTION).toInt().coerceAtMost(frame.width)
        val bottom = (frame.height * ROI_BOTTOM_FRACTION).toInt().coerceAtMost(frame.height)

        val magenta = MutableBounds()
        val green = MutableBounds()
        for (y in 0 until bottom) {
            val row = y * frame.width
            for (x in left until right) {
                // Only exact colour values count; any nearby shade is ignored.
                when (frame.argb[row + x]) {
                    MAGENTA_ARGB -> magenta.include(x, y)
                    GREEN_ARGB -> green.include(x, y)
                }
            }
        }

        if (magenta.count == 0 && green.count == 0) return OwnOverlayState.ABSENT
        // Finding just one of the two colours also ends here as AMBIGUOUS.
        if (!magenta.isComplete || !green.isComplete) return OwnOverlayState.AMBIGUOUS

        // Overlap must be at least half the shorter block's height, and the gap must be 0 to twice
        // the wider block's width; magenta x 30..39 and green x 42..51 give gap 2 against a limit
        // of 20.
        val verticalOverlap = minOf(magenta.maxY, green.maxY) - maxOf(magenta.minY, green.minY) + 1
        val minimumVerticalOverlap = minOf(magenta.height, green.height) / 2
        val horizontalGap = green.minX - magenta.maxX - 1
        val maximumGap = maxOf(magenta.width, green.width) * 2
        val coherent = magenta.maxX < green.minX &&
            verticalOverlap >= minimumVerticalOverlap &&
            horizontalGap in 0..maximumGap

        return if (coherent) OwnOverlayState.PRESENT else OwnOverlayState.AMBIGUOUS
    }

    private fun hasValidDimensions(frame: OverlayPixelFrame): Boolean =
        frame.width >= MIN_WIDTH &&
            frame.height >= MIN_HEIGHT &&
            frame.argb.size == frame.width * frame.height

    /**
     * Accumulates the bounding box and pixel count of one colour block.
     */
    private class MutableBounds {
        var minX = Int.MAX_VALUE
        var minY = Int.MAX_VALUE
        var maxX = Int.MIN_VALUE
        var maxY = Int.MIN_VALUE
        var count = 0

        val width: Int get() = maxX - minX + 1
        val height: Int get() = maxY - minY + 1

        fun include(x: Int, y: Int) {
            minX = minOf(minX, x)
            minY = minOf(minY, y)
            maxX = maxOf(maxX, x)
            maxY = maxOf(maxY, y)
            count += 1
        }

        val isComplete: Boolean
            get() {
                // Density is count over bounding-box area, so a 10x10 box needs at least 65
                // pixels.
                if (count < MIN_BLOCK_PIXELS) return false
                val area = width * height
                return area > 0 && count.toDouble() / area.toDouble() >= MIN_DENSITY
            }
    }
}
