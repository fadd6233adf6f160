/*
 * Wraps a bitmap for ML Kit OCR with zero rotation; release recycles it once.
 */
package com.example.choferpro

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage

class BitmapOcrInput(
    private val bitmap: Bitmap
) : OcrInput {
    fun toInputImage(): InputImage = InputImage.fromBitmap(bitmap, 0)

    override fun release() {
        if (!bitmap.isRecycled) bitmap.recycle()
    }
}
