// Stand-in for ML Kit's com.google.mlkit.vision.text result (its on-device model can't load on
// the JVM): the recognised text as blocks of lines, each with its bounding box in image pixels.
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val text: String, val boundingBox: Rect?, val lines: List<Line>)

    class Line(val text: String, val boundingBox: Rect?)
}
