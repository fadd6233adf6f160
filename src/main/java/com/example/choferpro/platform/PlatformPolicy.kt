/*
 * Capture rules derived for one environment: projection generation, session-loss and wake
 * handling, and consent and screen-lock flags.
 */
package com.example.choferpro.platform

data class PlatformPolicy(
    val mediaProjectionGeneration: MediaProjectionGeneration,
    val sessionLossPolicy: SessionLossPolicy,
    val wakeFamily: CaptureWakeFamily,
    val requiresFreshConsentPerCaptureSession: Boolean,
    val screenLockMayTerminateProjection: Boolean
)
