/*
 * Summary of pending outbox events: their count, total bytes and oldest creation time, which may
 * be absent.
 */
package com.example.choferpro

data class TelemetryV2OutboxStats(
    val pendingCount: Long,
    val pendingBytes: Long,
    val oldestCreatedAtMs: Long?
)
