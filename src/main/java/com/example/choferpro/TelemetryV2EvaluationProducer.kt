/*
 * Builds one JSON record per evaluation and queues it in the telemetry outbox at evaluation
 * priority. It then wakes the drain scheduler so the record can be sent. Each producer opens its
 * own outbox when it is constructed and keeps it until close is called, so an owner must call
 * close when finished.
 */
package com.example.choferpro

import android.content.Context
import java.time.Instant
import org.json.JSONObject

class TelemetryV2EvaluationProducer(context: Context) {
    private val appContext = context.applicationContext
    private val outbox = TelemetryV2Outbox(appContext)

    fun enqueue(
        sessionId: String,
        evaluationId: Long,
        platform: String,
        surface: String?,
        outcome: String,
        reasonCode: String?,
        parserState: String?,
        economyState: String?,
        publicationState: String?,
        bubbleShown: Boolean,
        dedupBlocked: Boolean?,
        blackBoxSessionId: String? = null,
        captureState: String? = null,
        captureDurationMs: Long? = null,
        ocrState: String? = null,
        ocrDurationMs: Long? = null,
        totalLatencyMs: Long? = null,
        lifeUniqueBlocked: Boolean? = null,
        travelClientId: String? = null
    ) {
        // Nullable fields are left out rather than written as JSON null, so a key exists only when
        // its value is known. For example, a null surface produces no "surface" key.
        val payload = JSONObject().apply {
            put("session_id", sessionId)
            if (blackBoxSessionId != null) put("blackbox_session_id", blackBoxSessionId)
            put("evaluation_id", evaluationId)
            // The timestamp is taken when the record is queued, as an ISO-8601 UTC string from
            // Instant.toString.
            put("client_time", Instant.now().toString())
            put("platform", platform)
            if (surface != null) put("surface", surface)
            put("outcome", outcome)
            if (reasonCode != null) put("reason_code", reasonCode)
            if (parserState != null) put("parser_state", parserState)
            if (economyState != null) put("economy_state", economyState)
            if (publicationState != null) put("publication_state", publicationState)
            put("bubble_shown", bubbleShown)
            if (dedupBlocked != null) put("dedup_blocked", dedupBlocked)
            if (captureState != null) put("capture_state", captureState)
            if (captureDurationMs != null) put("capture_duration_ms", captureDurationMs)
            if (ocrState != null) put("ocr_state", ocrState)
            if (ocrDurationMs != null) put("ocr_duration_ms", ocrDurationMs)
            if (totalLatencyMs != null) put("total_latency_ms", totalLatencyMs)
            if (lifeUniqueBlocked != null) put("life_unique_blocked", lifeUniqueBlocked)
            if (travelClientId != null) put("travel_client_id", travelClientId)
        }.toString()
        // The record is queued before the wake call, so a drain started by that call can already
        // see it.
        outbox.enqueue("evaluation", 2, TelemetryV2Priority.EVALUATION, payload)
        TelemetryV2WorkScheduler.wake(appContext)
    }

    /**
     * Closing releases the outbox that this producer opened when it was constructed.
     */
    fun close() {
        outbox.close()
    }
}
