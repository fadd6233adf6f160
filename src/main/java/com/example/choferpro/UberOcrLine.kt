/*
 * Holds one line of text with an optional vertical position that defaults to null.
 */
package com.example.choferpro

data class UberOcrLine(
    val text: String,
    val top: Int? = null
)
