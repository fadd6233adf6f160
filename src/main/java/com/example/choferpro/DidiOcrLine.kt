/*
 * One OCR line with required vertical bounds and optional horizontal ones.
 */
package com.example.choferpro

data class DidiOcrLine(
    val text: String,
    val top: Int,
    val bottom: Int,
    val left: Int? = null,
    val right: Int? = null
)
