/*
 * One queued telemetry event: its JSON payload, priority, size and retry state as an attempt count
 * and earliest next-attempt time.
 */
package com.example.choferpro

data class TelemetryV2OutboxItem(
    val eventId: String,
    val kind: String,
    val schemaVersion: Int,
    val priority: Int,
    val createdAtMs: Long,
    val payloadJson: String,
    val attempts: Int,
    val nextAttemptAtMs: Long,
    val sizeBytes: Int
)
