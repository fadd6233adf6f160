/*
 * One OCR text line whose box edges may each be absent.
 */
package com.example.choferpro

data class DidiFullOcrLine(
    val text: String,
    val left: Int?,
    val top: Int?,
    val right: Int?,
    val bottom: Int?
)
