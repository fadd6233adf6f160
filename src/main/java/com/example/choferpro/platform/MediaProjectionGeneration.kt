package com.example.choferpro.platform

/**
 * Agrupa comportamiento compartido de MediaProjection por generación:
 * Legacy, Android 12-13, Android 14+.
 */
enum class MediaProjectionGeneration {
    /**
     * resolve has no else branch, so a new value must be handled there too.
     */
    LEGACY,
    ANDROID_12_13,
    ANDROID_14_PLUS
}
