package com.example.choferpro

/**
 * Null means nothing is pending. A due time runs now. Otherwise the wait is at least 1 s, so a due
 * time 300 ms ahead waits 1000 ms.
 */
fun telemetryV2TailAction(nextAttemptAtMs: Long?, nowMs: Long): TelemetryV2TailAction = when {
    nextAttemptAtMs == null -> TelemetryV2TailAction.None
    nextAttemptAtMs <= nowMs -> TelemetryV2TailAction.Wake
    else -> TelemetryV2TailAction.Retry((nextAttemptAtMs - nowMs).coerceAtLeast(1000))
}
