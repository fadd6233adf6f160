/*
 * Builds session-start and session-close records as JSON, enqueues them in the outbox as kind
 * "session" at SESSION priority, and then calls TelemetryV2WorkScheduler.wake. startSession gets a
 * fresh session id from the identity store and returns a handle. The caller passes that handle's
 * startedAt back to closeSession, because the close record repeats the start time. Both paths go
 * through enqueueSession. The outbox is held for the producer's lifetime and released by close().
 */
package com.example.choferpro

import android.content.Context
import java.time.Instant
import org.json.JSONObject

/**
 * Crea sesiones locales y las encola en el outbox.
 */
class TelemetryV2SessionProducer(
    context: Context
) {
    /**
     * Keeps the application context, so no Activity or Service is retained beyond its lifetime.
     */
    private val appContext = context.applicationContext
    private val identity = TelemetryV2IdentityStore(appContext)
    private val outbox = TelemetryV2Outbox(appContext)

    fun startSession(
        platform: String = "ANDROID",
        blackBoxSessionId: String? = null
    ): TelemetryV2SessionHandle {
        val session = identity.newSession()
        // ISO-8601 UTC string from Instant.toString, used in both the payload and the returned
        // handle.
        val now = Instant.now().toString()
        enqueueSession(
            sessionId = session.sessionId,
            startedAt = now,
            endedAt = null,
            closeReason = null,
            platform = platform,
            blackBoxSessionId = blackBoxSessionId
        )
        return TelemetryV2SessionHandle(session.sessionId, now, blackBoxSessionId)
    }

    fun closeSession(
        sessionId: String,
        startedAt: String,
        closeReason: String = "SERVICE_DESTROY",
        blackBoxSessionId: String? = null
    ) {
        // The close record reuses the session id and start time and adds the end time and reason.
        // Platform is always ANDROID here, whatever startSession was given.
        enqueueSession(
            sessionId = sessionId,
            startedAt = startedAt,
            endedAt = Instant.now().toString(),
            closeReason = closeReason,
            platform = "ANDROID",
            blackBoxSessionId = blackBoxSessionId
        )
    }

    /**
     * Releases the outbox owned by this producer.
     */
    fun close() {
        outbox.close()
    }

    fun enqueueSession(
        sessionId: String,
        startedAt: String,
        endedAt: String?,
        closeReason: String?,
        platform: String,
        blackBoxSessionId: String? = null
    ) {
        // Optional fields are left out rather than written as null, so a start record has no
        // client_ended_at or close_reason.
        val payload = JSONObject().apply {
            put("session_id", sessionId)
            put("device_install_id", identity.deviceInstallId())
            put("app_version", "BL81-FREE-ENTITLEMENT-FIX-NEXTLAB-NEXT-LAB")
            put("app_build", "81")
            put("edition", "PERSONAL")
            put("platform", platform)
            if (blackBoxSessionId != null) put("blackbox_session_id", blackBoxSessionId)
            put("client_started_at", startedAt)
            if (endedAt != null) put("client_ended_at", endedAt)
            if (closeReason != null) put("close_reason", closeReason)
        }.toString()
        outbox.enqueue(
            kind = "session",
            schemaVersion = SCHEMA_VERSION,
            priority = TelemetryV2Priority.SESSION,
            payloadJson = payload
        )
        // Runs after every enqueue, so each start or close wakes the scheduler.
        TelemetryV2WorkScheduler.wake(appContext)
    }

    companion object {
        const val SCHEMA_VERSION = 2
    }
}
