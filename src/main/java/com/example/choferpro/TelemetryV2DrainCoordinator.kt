/*
 * Drains ready outbox items to the sender, one batch per drainOnce call, doing the outbox and
 * sender work on the executor. drainOnce peeks ready items, and selectWireBatch orders them and
 * fits them to a byte budget. requestAndSend then gets a token and sends the batch. The outbox
 * records each item's result: acknowledged, quarantined with the server's reason, or given a
 * jittered retry time. An auth failure triggers one forced token refresh before the whole batch is
 * rescheduled.
 */
package com.example.choferpro

import android.util.Log
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlin.random.Random

/**
 * The default executor is one daemon thread, so queued drain and token-handling steps run one
 * after another and never keep the process alive; clockMs and jitterUnit feed every retry time and
 * delivery timestamp.
 */
class TelemetryV2DrainCoordinator(
    private val outbox: TelemetryV2Outbox,
    private val tokenProvider: TelemetryV2TokenProvider,
    private val sender: TelemetryV2BatchSender,
    private val executor: Executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "ChoferProTelemetryV2Drain").apply { isDaemon = true }
    },
    private val clockMs: () -> Long = System::currentTimeMillis,
    private val jitterUnit: () -> Double = Random.Default::nextDouble
) {

    fun drainOnce(limit: Int = 50, callback: (TelemetryV2DrainReport) -> Unit = {}) {
        // A limit outside 1..100 throws on the caller's thread before anything is queued.
        require(limit in 1..100)
        executor.execute {
            val now = clockMs()
            // Ready items are cut to limit again before selection, whatever count peekReady
            // returns.
            val ready = outbox.peekReady(now, minOf(100, maxOf(limit, 1)))
            val items = selectWireBatch(ready.take(limit))
            // An empty result, whether nothing was ready or every item was too large, reports
            // zeros and requests no token.
            if (items.isEmpty()) {
                callback(TelemetryV2DrainReport(0, 0, 0, false))
                return@execute
            }
            requestAndSend(items, forceRefresh = false, refreshAlreadyTried = false, callback)
        }
    }

    private fun requestAndSend(
        items: List<TelemetryV2OutboxItem>,
        forceRefresh: Boolean,
        refreshAlreadyTried: Boolean,
        callback: (TelemetryV2DrainReport) -> Unit
    ) {
        // The token result is handled back on the executor, so the outbox and the sender are
        // touched only there, whatever thread delivers the token.
        tokenProvider.requestToken(forceRefresh) { tokenResult ->
            executor.execute {
                val token = tokenResult.getOrNull()
                // With no token, the whole batch is rescheduled without being sent.
                if (token == null) {
                    reschedule(items)
                    recordRetrying(items, "TOKEN_UNAVAILABLE")
                    callback(TelemetryV2DrainReport(items.size, 0, items.size, refreshAlreadyTried))
                    return@execute
                }
                when (val result = sender.send(items, token)) {
                    is TelemetryV2BatchResult.Ack -> {
                        val accepted = result.value.accepted
                        if (result.value.rejected.isNotEmpty()) {
                            Log.w(
                                "CHOFERPRO_TELEMETRY_V2",
                                "Batch rejected=${result.value.rejected}"
                            )
                        }
                        var acknowledged = 0
                        var rescheduled = 0
                        // Each item takes exactly one branch, and an id that is both accepted and
                        // rejected counts as accepted.
                        for (item in items) {
                            when {
                                item.eventId in accepted -> {
                                    // The acknowledged count includes only items for which
                                    // acknowledge returned true; a false result records no
                                    // delivery.
                                    if (outbox.acknowledge(item.eventId)) {
                                        outbox.recordDelivery(item, "ACKNOWLEDGED", null, clockMs())
                                        acknowledged++
                                    }
                                }
                                result.value.rejected[item.eventId] != null -> {
                                    val reason = result.value.rejected[item.eventId]!!
                                    // Rejected items count as neither acknowledged nor
                                    // rescheduled, so selected can exceed the sum of the other
                                    // two.
                                    if (outbox.quarantine(item.eventId, reason, clockMs())) {
                                        outbox.recordDelivery(item, "REJECTED", reason, clockMs())
                                    }
                                }
                                else -> {
                                    // An item the server neither accepted nor rejected gets its
                                    // own retry time.
                                    scheduleRetry(item)
                                    outbox.recordDelivery(item, "RETRYING", "ACK_MISSING", clockMs())
                                    rescheduled++
                                }
                            }
                        }
                        callback(TelemetryV2DrainReport(items.size, acknowledged, rescheduled, refreshAlreadyTried))
                    }
                    is TelemetryV2BatchResult.AuthFailure -> {
                        // Exactly one retry with a forced refresh; a second AuthFailure, or no
                        // token after the refresh, reschedules everything and reports the refresh
                        // as attempted.
                        if (!refreshAlreadyTried) {
                            requestAndSend(items, forceRefresh = true, refreshAlreadyTried = true, callback)
                        } else {
                            reschedule(items)
                            recordRetrying(items, "AUTH_REFRESH_FAILED")
                            callback(TelemetryV2DrainReport(items.size, 0, items.size, true))
                        }
                    }
                    is TelemetryV2BatchResult.Retryable -> {
                        reschedule(items)
                        recordRetrying(items, result.reason)
                        callback(TelemetryV2DrainReport(items.size, 0, items.size, refreshAlreadyTried))
                    }
                }
            }
        }
    }

    private fun selectWireBatch(ready: List<TelemetryV2OutboxItem>): List<TelemetryV2OutboxItem> {
        // Sort order: session items first, then higher priority, then older createdAtMs.
        val ordered = ready.sortedWith(
            compareBy<TelemetryV2OutboxItem> { if (it.kind == "session") 0 else 1 }
                .thenByDescending { it.priority }
                .thenBy { it.createdAtMs }
        )
        val selected = ArrayList<TelemetryV2OutboxItem>()
        var totalBytes = 0
        // Oversized items are skipped rather than ending the loop, so smaller ones fill the space.
        // With a 921600-byte budget, payloads of 600000 and 400000 take 600256 and would reach
        // 1000512, so the second is skipped, and a later 100000-byte payload still fits at 700512.
        for (item in ordered) {
            // Payload size plus a fixed per-item envelope allowance.
            val wireBytes = item.sizeBytes + 256
            // An item too large for the budget on its own is never sent, and this run leaves it in
            // the outbox unchanged.
            if (wireBytes > MAX_BATCH_BYTES) continue
            if (selected.isNotEmpty() && totalBytes + wireBytes > MAX_BATCH_BYTES) continue
            selected.add(item)
            totalBytes += wireBytes
        }
        return selected
    }

    private fun reschedule(items: List<TelemetryV2OutboxItem>) {
        items.forEach { scheduleRetry(it) }
    }

    private fun recordRetrying(items: List<TelemetryV2OutboxItem>, reason: String) {
        items.forEach { outbox.recordDelivery(it, "RETRYING", reason, clockMs()) }
    }

    private fun scheduleRetry(item: TelemetryV2OutboxItem) {
        // The delay uses the attempt count including this failure, so an item read with 2 attempts
        // is delayed as attempt 3.
        val attemptsAfterFailure = item.attempts + 1
        val delay = TelemetryV2RetryPolicy.nextDelayMs(
            attemptsAfterFailure,
            jitterUnit()
        )
        // The next-ready time is absolute: the current clock plus the delay.
        outbox.markAttempt(item.eventId, clockMs() + delay)
    }

    companion object {
        private const val MAX_BATCH_BYTES = 900 * 1024
    }
}
