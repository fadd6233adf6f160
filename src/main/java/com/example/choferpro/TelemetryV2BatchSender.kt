/*
 * Sends a batch of outbox items with a token and returns its classified outcome.
 */
package com.example.choferpro

interface TelemetryV2BatchSender {
    fun send(items: List<TelemetryV2OutboxItem>, idToken: String): TelemetryV2BatchResult
}
