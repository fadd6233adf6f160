/*
 * Describes a captured frame's size and hands out bitmap copies; a cropped copy is cut from a full
 * copy, which is recycled even if cropping throws.
 */
package com.example.choferpro

import android.graphics.Bitmap
import android.graphics.Rect

interface FramePayload {
    val dimensions: FrameDimensions
    fun sampleVisual(): VisualFirstFrameSnapshot?
    fun copyBitmap(): Bitmap

    fun copyBitmap(rect: Rect): Bitmap {
        val full = copyBitmap()
        return try {
            Bitmap.createBitmap(full, rect.left, rect.top, rect.width(), rect.height())
        } finally {
            if (!full.isRecycled) full.recycle()
        }
    }
}
