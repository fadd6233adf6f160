/*
 * Turns a frame held in an Android Image into ARGB_8888 bitmaps, reading only the first plane. The
 * whole frame is copied through a padded bitmap and then cropped. A region is built pixel by
 * pixel. Visual sampling is handed to VisualFirstFrameSampler.
 */
package com.example.choferpro

import android.graphics.Bitmap
import android.graphics.Rect
import android.media.Image

/** Adaptador de `Image` de Android: el acceso directo al plano y la geometría quedan aquí. */
internal class AndroidImageFramePayload(
    private val image: Image,
    width: Int,
    height: Int
) : FramePayload {
    override val dimensions = FrameDimensions(width, height)

    override fun copyBitmap(): Bitmap {
        val plane = image.planes.firstOrNull() ?: error("Image has no planes")
        val pixelStride = plane.pixelStride
        // These are the bytes each row carries beyond its visible pixels. With width 1000, pixel
        // stride 4 and row stride 4096 this is 96, so the padded bitmap is 1024 pixels wide and
        // matches the buffer's row layout.
        val rowPadding = plane.rowStride - (dimensions.width * pixelStride)
        val padded = Bitmap.createBitmap(
            dimensions.width + (rowPadding / pixelStride),
            dimensions.height,
            Bitmap.Config.ARGB_8888
        )
        return try {
            padded.copyPixelsFromBuffer(plane.buffer)
            Bitmap.createBitmap(padded, 0, 0, dimensions.width, dimensions.height)
        } finally {
            // The padded bitmap is freed even if the copy fails, and only the cropped copy is
            // returned.
            padded.recycle()
        }
    }

    override fun copyBitmap(rect: Rect): Bitmap {
        // A rect partly outside the frame is trimmed, and one fully outside becomes empty and
        // fails the check below.
        val bounded = Rect(
            rect.left.coerceIn(0, dimensions.width),
            rect.top.coerceIn(0, dimensions.height),
            rect.right.coerceIn(0, dimensions.width),
            rect.bottom.coerceIn(0, dimensions.height)
        )
        require(bounded.width() > 0 && bounded.height() > 0) { "Invalid frame ROI" }
        val plane = image.planes.firstOrNull() ?: error("Image has no planes")
        val pixelStride = plane.pixelStride
        val rowStride = plane.rowStride
        require(pixelStride >= 3 && rowStride > 0) { "Unsupported Image plane" }
        val source = plane.buffer
        val pixels = IntArray(bounded.width() * bounded.height())
        var target = 0
        for (y in bounded.top until bounded.bottom) {
            for (x in bounded.left until bounded.right) {
                // With row stride 4096 and pixel stride 4, pixel (10, 2) starts at byte 8232. Its
                // first three bytes are read as red, green and blue, and any fourth byte is
                // ignored.
                val offset = y * rowStride + x * pixelStride
                if (offset + 2 >= source.limit()) error("Image plane bounds")
                val red = source.get(offset).toInt() and 0xFF
                val green = source.get(offset + 1).toInt() and 0xFF
                val blue = source.get(offset + 2).toInt() and 0xFF
                // Alpha is always forced to opaque.
                pixels[target++] = 0xFF000000.toInt() or (red shl 16) or (green shl 8) or blue
            }
        }
        return Bitmap.createBitmap(pixels, bounded.width(), bounded.height(), Bitmap.Config.ARGB_8888)
    }

    override fun sampleVisual() = VisualFirstFrameSampler.sample(image)
}
