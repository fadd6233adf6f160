/*
 * Bubble display settings; these defaults match the fallbacks used when reading preferences.
 */
package com.example.choferpro

data class BubblePresentationConfig(
    val density: BubbleDensity = BubbleDensity.FULL,
    val position: BubblePosition = BubblePosition.CENTER,
    val showTurbo: Boolean = true
)
