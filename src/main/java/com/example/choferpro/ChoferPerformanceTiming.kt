/*
 * Delays in milliseconds for one performance mode, filled in by the performance profile.
 */
package com.example.choferpro

internal data class ChoferPerformanceTiming(
    val visualSampleIntervalMs: Long,
    val visualAbsenceGraceMs: Long,
    val passiveCaptureWatchdogMs: Long,
    val passiveRetryDelayMs: Long,
    val uberIdleProbeIntervalMs: Long
)
