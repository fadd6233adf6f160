package com.example.choferpro

import choferpro.backend.BackendStandIn
import choferpro.backend.TelemetryBatchServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class TelemetryDrainRulesTest {
    private lateinit var outbox: TelemetryV2Outbox
    /**
     * A fixed clock for every item and for the coordinator, so the expected retry times are exact
     * offsets from it.
     */
    private val now = 1_000_000L
    /**
     * Records the force flag of each token request, in the order the coordinator asks.
     */
    private val tokensAsked = mutableListOf<Boolean>()

    @Before
    fun setUp() {
        Phone.reset()
        outbox = TelemetryV2Outbox(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        outbox.close()
        Phone.finish()
    }

    private fun enqueue() = outbox.enqueue("evaluation", 1, TelemetryV2Priority.TRAVEL, "{}", createdAtMs = now)

    private fun drain(token: String? = "token", send: (List<TelemetryV2OutboxItem>) -> TelemetryV2BatchResult): TelemetryV2DrainReport {
        var report: TelemetryV2DrainReport? = null
        TelemetryV2DrainCoordinator(
            outbox,
            { force, callback -> tokensAsked += force; callback(token?.let { Result.success(it) } ?: Result.failure(IllegalStateException())) },
            object : TelemetryV2BatchSender {
                override fun send(items: List<TelemetryV2OutboxItem>, idToken: String) = send(items)
            },
            Executor { it.run() },
            { now },
            { 0.0 },
        ).drainOnce { report = it }
        return report!!
    }

    @Test
    fun anAckAcknowledgesQuarantinesOrReschedulesEachItem() {
        val accepted = enqueue()
        val rejected = enqueue()
        val missing = enqueue()
        // The ack accepts the first item, rejects the second as malformed and says nothing of the
        // third.
        val report = drain { TelemetryV2BatchResult.Ack(TelemetryV2BatchAck(setOf(accepted), mapOf(rejected to "malformed"))) }
        assertEquals(TelemetryV2DrainReport(3, 1, 1, false), report)
        // The rejected item goes to the dead letters. The unmentioned one is rescheduled: it is
        // not ready at now, but it is at now + 6,250.
        assertEquals(1L, outbox.deadLetterCount())
        assertEquals(listOf(missing), outbox.peekReady(now + 6_250, 10).map { it.eventId })
        assertTrue(outbox.peekReady(now, 10).isEmpty())
    }

    @Test
    fun anAuthFailureRefreshesTheTokenOnceThenReschedules() {
        enqueue()
        // After the 401 the coordinator asks for a token a second time, now with force true. The
        // item is then due again at now + 5,000.
        val report = drain { TelemetryV2BatchResult.AuthFailure(401) }
        assertEquals(listOf(false, true), tokensAsked)
        assertEquals(TelemetryV2DrainReport(1, 0, 1, true), report)
        assertEquals(5_000L + now, outbox.earliestNextAttemptAtMs())
    }

    @Test
    fun aNetworkFailureOrNoTokenReschedulesWithoutSending() {
        enqueue()
        // The first item is rescheduled and not ready at now, so the second drain counts only the
        // newly enqueued item.
        assertEquals(TelemetryV2DrainReport(1, 0, 1, false), drain { TelemetryV2BatchResult.Retryable(null, "IOException") })
        enqueue()
        var sent = false
        // With no token the token request fails and the sender is never called, yet the expected
        // report matches the network-failure case.
        assertEquals(TelemetryV2DrainReport(1, 0, 1, false), drain(token = null) { sent = true; TelemetryV2BatchResult.Retryable(null, "x") })
        assertTrue(!sent)
    }

    @Test
    fun theBatchServerChecksTheTokenAndTheItems() {
        TelemetryBatchServer().use { server ->
            val uid = Phone.verifiedAccount("chofer@example.com")
            val client = TelemetryV2BatchClient(server.endpoint)
            // Takes one ready item, enqueueing one first if the outbox has none ready.
            val item = outbox.peekReady(now, 1).ifEmpty { enqueue(); outbox.peekReady(now, 1) }
            // The server answers 401 to a token it never issued. A token issued for a verified
            // account gets the item's event id back as accepted.
            assertEquals(TelemetryV2BatchResult.AuthFailure(401), client.send(item, "st.unknown"))
            val ack = client.send(item, BackendStandIn.emitirIdToken(uid)!!) as TelemetryV2BatchResult.Ack
            assertEquals(setOf(item.single().eventId), ack.value.accepted)
            // Once the server is closed, the client reports the failed connection as Retryable
            // rather than throwing.
            server.close()
            assertTrue(client.send(item, "st.any") is TelemetryV2BatchResult.Retryable)
        }
    }
}
