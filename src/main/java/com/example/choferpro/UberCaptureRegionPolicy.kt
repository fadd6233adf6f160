/*
 * Defines a fixed capture area as fractions of the screen and converts it to pixel bounds for a
 * given size.
 */
package com.example.choferpro

import android.graphics.Rect
import android.graphics.RectF

object UberCaptureRegionPolicy {
    const val X0 = 0.06f
    const val X1 = 0.90f
    const val Y0 = 0.38f
    const val Y1 = 0.91f

    fun normalized(): RectF = RectF(X0, Y0, X1, Y1)

    fun pixels(width: Int, height: Int): Rect {
        // A non-positive dimension gives an empty Rect.
        if (width <= 0 || height <= 0) return Rect()
        // toInt truncates, so a width of 1080 gives 1080 × 0.06 = 64.8, which becomes 64.
        val left = (width * X0).toInt().coerceIn(0, width)
        val right = (width * X1).toInt().coerceIn(0, width)
        val top = (height * Y0).toInt().coerceIn(0, height)
        val bottom = (height * Y1).toInt().coerceIn(0, height)
        return Rect(left, top, right, bottom)
    }
}
