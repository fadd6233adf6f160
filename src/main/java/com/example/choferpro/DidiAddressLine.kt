package com.example.choferpro

/**
 * An OCR text line with its bounding box.
 */
internal data class DidiAddressLine(
    val text: String,
    val top: Int,
    val bottom: Int,
    val left: Int,
    val right: Int,
)
