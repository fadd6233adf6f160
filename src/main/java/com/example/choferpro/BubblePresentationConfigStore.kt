/*
 * Reads the bubble settings from SharedPreferences and falls back to the defaults for any missing
 * or unreadable value.
 */
package com.example.choferpro

import android.content.SharedPreferences

object BubblePresentationConfigStore {
    const val PREF_DENSITY = "burbujaDensidad"
    const val PREF_POSITION = "burbujaPosicion"
    const val PREF_SHOW_TURBO = "burbujaMostrarTurbo"

    fun read(prefs: SharedPreferences): BubblePresentationConfig =
        BubblePresentationConfig(
            density = runCatching {
                BubbleDensity.valueOf(prefs.getString(PREF_DENSITY, BubbleDensity.FULL.name).orEmpty())
            }.getOrDefault(BubbleDensity.FULL),
            position = runCatching {
                BubblePosition.valueOf(prefs.getString(PREF_POSITION, BubblePosition.CENTER.name).orEmpty())
            }.getOrDefault(BubblePosition.CENTER),
            showTurbo = prefs.getBoolean(PREF_SHOW_TURBO, true)
        )
}
