/*
 * Frame size plus row-major ARGB pixels, as read by OwnOverlaySignature.classify.
 */
package com.example.choferpro

data class OverlayPixelFrame(
    val width: Int,
    val height: Int,
    val argb: IntArray
)
