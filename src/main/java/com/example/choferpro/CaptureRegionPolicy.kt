/*
 * Converts fixed fractions of frame height into pixel rows for a top surface band and a lower
 * offer band, and checks their placement.
 */
package com.example.choferpro

object CaptureRegionPolicy {
    const val SURFACE_TOP = 0.0
    const val SURFACE_HEIGHT = 0.15
    const val OFFER_TOP = 0.35
    const val OFFER_HEIGHT = 0.65

    fun surfaceHeight(frameHeight: Int): Int = (frameHeight * SURFACE_HEIGHT).toInt().coerceAtLeast(1)
    fun offerTop(frameHeight: Int): Int = (frameHeight * OFFER_TOP).toInt()
    fun offerHeight(frameHeight: Int): Int = (frameHeight * OFFER_HEIGHT).toInt()
    /**
     * Returns true when the region top, the larger of offerTop and bubbleBottomPlusMargin, is
     * still inside the frame; for example, height 1000, offerTop 350 and margin row 1000 give
     * false.
     */
    fun visibleRadarGeometrySafe(frameHeight: Int, offerTop: Int, bubbleBottomPlusMargin: Int): Boolean {
        val roiTop = maxOf(offerTop, bubbleBottomPlusMargin)
        return roiTop < frameHeight && bubbleBottomPlusMargin <= roiTop
    }
}
