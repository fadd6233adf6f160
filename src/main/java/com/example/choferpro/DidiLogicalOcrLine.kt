/*
 * One OCR text line with a complete box, vertically shifted by fromFull.
 */
package com.example.choferpro

data class DidiLogicalOcrLine(
    val text: String,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int
)
