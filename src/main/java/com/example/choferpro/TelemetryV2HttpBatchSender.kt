/*
 * Adapts the batch client to the sender interface, passing each call straight through.
 */
package com.example.choferpro

class TelemetryV2HttpBatchSender(
    private val client: TelemetryV2BatchClient = TelemetryV2BatchClient()
) : TelemetryV2BatchSender {
    override fun send(items: List<TelemetryV2OutboxItem>, idToken: String): TelemetryV2BatchResult =
        client.send(items, idToken)
}
