/*
 * The server's answer to a batch: the accepted event ids, and the rejected ids mapped to their
 * error text.
 */
package com.example.choferpro

data class TelemetryV2BatchAck(
    val accepted: Set<String>,
    val rejected: Map<String, String>
)
