/*
 * Three outcomes of sending one batch: an acknowledgement, an auth failure, or a retryable
 * failure.
 */
package com.example.choferpro

sealed class TelemetryV2BatchResult {
    data class Ack(val value: TelemetryV2BatchAck) : TelemetryV2BatchResult()
    data class AuthFailure(val status: Int) : TelemetryV2BatchResult()
    data class Retryable(val status: Int?, val reason: String) : TelemetryV2BatchResult()
}
