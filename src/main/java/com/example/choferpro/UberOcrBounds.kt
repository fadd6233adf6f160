/*
 * Holds four integer rectangle edges, used as optional bounds by OCR line records.
 */
package com.example.choferpro

data class UberOcrBounds(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int
)
