/*
 * Immutable snapshot of device SDK levels, build identity, and the flags that gate screen capture.
 */
package com.example.choferpro.platform

data class PlatformEnvironment(
    val runtimeSdk: Int,
    val targetSdk: Int,
    val manufacturer: String,
    val model: String,
    val mediaProjectionConsentGranted: Boolean,
    val mediaProjectionSessionActive: Boolean,
    val accessibilityEnabled: Boolean,
    val overlayAllowed: Boolean
)
