/*
 * Reduces a screen image to a compact luminance snapshot and compares successive snapshots. sample
 * reads the first plane as packed bytes, takes every 8th pixel inside a crop spanning 4–96% of the
 * width and 35–93% of the height, and averages luma into a 12×12 grid alongside light, dark,
 * neutral and saturation ratios. features then compares that grid with the previous snapshot block
 * by block. The caller keeps the previous snapshot between calls and passes null for the first
 * frame.
 */
package com.example.choferpro

import android.media.Image
import kotlin.math.abs

object VisualFirstFrameSampler {
    private const val GRID_X = 12
    private const val GRID_Y = 12
    private const val SAMPLE_STEP = 8

    fun sample(image: Image): VisualFirstFrameSnapshot? {
        if (image.width <= 0 || image.height <= 0) return null
        val plane = image.planes.firstOrNull() ?: return null
        val buffer = plane.buffer
        val pixelStride = plane.pixelStride
        val rowStride = plane.rowStride
        // The bytes at base, base+1 and base+2 are read as red, green and blue, so a stride under
        // 3 is rejected.
        if (pixelStride < 3 || rowStride <= 0) return null

        val x0 = (image.width * 0.04f).toInt().coerceIn(0, image.width - 1)
        // coerceIn keeps the crop at least one pixel wide; for width 1, x0 is 0 and 0.96 truncates
        // to 0, then it is raised to 1.
        val x1 = (image.width * 0.96f).toInt().coerceIn(x0 + 1, image.width)
        val y0 = (image.height * 0.35f).toInt().coerceIn(0, image.height - 1)
        val y1 = (image.height * 0.93f).toInt().coerceIn(y0 + 1, image.height)

        val sums = LongArray(GRID_X * GRID_Y)
        val counts = IntArray(GRID_X * GRID_Y)
        var samples = 0L
        var light = 0L
        var dark = 0L
        var neutral = 0L
        var saturationSum = 0.0

        for (y in y0 until y1 step SAMPLE_STEP) {
            for (x in x0 until x1 step SAMPLE_STEP) {
                val base = y * rowStride + x * pixelStride
                // Skips a sample whose three bytes would run past the buffer limit, such as at the
                // end of a short last row.
                if (base + 2 >= buffer.limit()) continue
                val r = buffer.get(base).toInt() and 0xFF
                val g = buffer.get(base + 1).toInt() and 0xFF
                val b = buffer.get(base + 2).toInt() and 0xFF
                val maxChannel = maxOf(r, g, b)
                val minChannel = minOf(r, g, b)
                // Integer luma with 299/587/114 weights, for example pure white gives 255 and
                // counts as light.
                val luma = ((r * 299) + (g * 587) + (b * 114)) / 1000
                samples++
                if (luma > 205) light++
                if (luma < 80) dark++
                if (maxChannel - minChannel < 35) neutral++
                saturationSum += (maxChannel - minChannel) / 255.0
                // Maps the sample into the grid; with a 1000-pixel crop, an offset of 500 gives
                // 500*12/1000 = column 6.
                val gx = (((x - x0) * GRID_X) / (x1 - x0)).coerceIn(0, GRID_X - 1)
                val gy = (((y - y0) * GRID_Y) / (y1 - y0)).coerceIn(0, GRID_Y - 1)
                val index = gy * GRID_X + gx
                sums[index] += luma.toLong()
                counts[index]++
            }
        }
        // No snapshot when every sample was skipped.
        if (samples <= 0L) return null
        return VisualFirstFrameSnapshot(
            blockLuma = IntArray(GRID_X * GRID_Y) { index ->
                if (counts[index] == 0) 0 else (sums[index] / counts[index]).toInt()
            },
            lightCoverage = light.toDouble() / samples,
            darkCoverage = dark.toDouble() / samples,
            neutralCoverage = neutral.toDouble() / samples,
            meanSaturation = saturationSum / samples
        )
    }

    fun features(
        current: VisualFirstFrameSnapshot,
        previous: VisualFirstFrameSnapshot?
    ): VisualFirstFeatures {
        // A missing or differently sized previous grid is reported as total change, with a mean
        // difference of 255 and every block hot.
        if (previous == null || previous.blockLuma.size != current.blockLuma.size) {
            return VisualFirstFeatures(
                lightCoverage = current.lightCoverage,
                darkCoverage = current.darkCoverage,
                neutralCoverage = current.neutralCoverage,
                meanSaturation = current.meanSaturation,
                meanFrameDiff = 255.0,
                hotBlocks = current.blockLuma.size,
                blockCount = current.blockLuma.size
            )
        }
        var diffSum = 0L
        var hot = 0
        for (index in current.blockLuma.indices) {
            val diff = abs(current.blockLuma[index] - previous.blockLuma[index])
            diffSum += diff
            // A block counts as hot when its mean luma moved by more than 35.
            if (diff > 35) hot++
        }
        return VisualFirstFeatures(
            lightCoverage = current.lightCoverage,
            darkCoverage = current.darkCoverage,
            neutralCoverage = current.neutralCoverage,
            meanSaturation = current.meanSaturation,
            meanFrameDiff = diffSum.toDouble() / current.blockLuma.size.coerceAtLeast(1),
            hotBlocks = hot,
            blockCount = current.blockLuma.size
        )
    }
}
