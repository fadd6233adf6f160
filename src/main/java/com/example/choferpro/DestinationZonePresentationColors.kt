/*
 * Maps each DestinationZoneIndicator to a hex color string through an exhaustive when; NEUTRAL and
 * OUTSIDE_CABA share one color, and adding an indicator forces a new branch here.
 */
package com.example.choferpro

object DestinationZonePresentationColors {
    const val WANTED = "#00F06A"
    const val AVOID = "#FF6B6B"
    const val NEUTRAL = "#FFCC00"
    const val UNKNOWN = "#B8C0C4"

    fun forIndicator(indicator: DestinationZoneIndicator): String {
        return when (indicator) {
            DestinationZoneIndicator.WANTED -> WANTED
            DestinationZoneIndicator.AVOID -> AVOID
            DestinationZoneIndicator.NEUTRAL,
            DestinationZoneIndicator.OUTSIDE_CABA -> NEUTRAL
            DestinationZoneIndicator.UNKNOWN -> UNKNOWN
        }
    }
}
