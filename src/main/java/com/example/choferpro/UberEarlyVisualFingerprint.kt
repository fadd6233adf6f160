/*
 * Hashes a bitmap's capture region into a 64-bit fingerprint by sampling a 24 by 24 grid of evenly
 * spaced pixels and folding each into the hash with xor-then-multiply. An empty region yields 0.
 */
package com.example.choferpro

import android.graphics.Bitmap
import kotlin.ranges.coerceAtMost

object UberEarlyVisualFingerprint {
    private const val GRID = 24

    fun fromBitmap(bitmap: Bitmap): Long {
        val roi = UberCaptureRegionPolicy.pixels(bitmap.width, bitmap.height)
        if (roi.width() <= 0 || roi.height() <= 0) return 0L

        var hash = -0x340d631b7bdddcdbL
        for (row in 0 until GRID) {
            val y = roi.top + ((row + 1) * roi.height() / (GRID + 1))
            for (column in 0 until GRID) {
                val x = roi.left + ((column + 1) * roi.width() / (GRID + 1))
                val color = bitmap.getPixel(
                    x.coerceAtMost(roi.right - 1),
                    y.coerceAtMost(roi.bottom - 1),
                )
                // Keeps the top 4 bits of red, green and blue, so channels 0xF0, 0x80 and 0x1F
                // pack to 0xF81 and small colour noise leaves the hash unchanged.
                val sample =
                    ((color shr 16 and 0xFF shr 4) shl 8) or
                        (color shr 8 and 0xFF shr 4 shl 4) or
                        (color and 0xFF shr 4)
                hash = (hash xor sample.toLong()) * 0x100000001b3L
            }
        }
        return hash
    }
}
