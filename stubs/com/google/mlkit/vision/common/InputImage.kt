// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common). The real class is served,
// but it loads only inside ML Kit's runtime, which starts Firebase components and Google's
// data-transport logging; neither can run here. This one carries the bitmap to the recognizer
// stand-in (TextRecognition.kt); the rotation is 0 wherever the app builds one.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmapInternal: Bitmap) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap)
    }
}
