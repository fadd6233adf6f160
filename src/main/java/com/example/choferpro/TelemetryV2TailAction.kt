/*
 * Closed set of follow-up actions: none, retry after a delay in milliseconds, or wake.
 */
package com.example.choferpro

sealed class TelemetryV2TailAction {
    object None : TelemetryV2TailAction()
    data class Retry(val delayMs: Long) : TelemetryV2TailAction()
    object Wake : TelemetryV2TailAction()
}
