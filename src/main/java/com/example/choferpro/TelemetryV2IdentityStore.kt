/*
 * Supplies telemetry identifiers: a per-install UUID saved in private preferences, a random UUID
 * for each new session, and a fixed evaluation UUID derived from a session and a local counter.
 */
package com.example.choferpro

import android.content.Context
import java.nio.charset.StandardCharsets
import java.util.UUID

class TelemetryV2IdentityStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun deviceInstallId(): String {
        val existing = prefs.getString(KEY_INSTALL_ID, null)
        // A stored value is reused only if it parses as a UUID; a missing or malformed value is
        // replaced.
        if (existing != null && runCatching { UUID.fromString(existing) }.isSuccess) return existing
        val created = UUID.randomUUID().toString()
        // commit writes synchronously, so the new id is saved before it is returned.
        prefs.edit().putString(KEY_INSTALL_ID, created).commit()
        return created
    }

    fun newSession(): TelemetryV2SessionIdentity =
        TelemetryV2SessionIdentity(UUID.randomUUID().toString())

    /**
     * A name-based UUID built from "sessionId:localEvaluationId" always gives the same result for
     * the same pair, and a different counter gives a different id.
     */
    fun evaluationId(sessionId: String, localEvaluationId: Long): String =
        UUID.nameUUIDFromBytes(
            "$sessionId:$localEvaluationId".toByteArray(StandardCharsets.UTF_8)
        ).toString()

    companion object {
        private const val PREFS = "ChoferProTelemetryV2"
        private const val KEY_INSTALL_ID = "device_install_id"
    }
}

/** One capture session's telemetry identity: a random UUID, new for each session. */
data class TelemetryV2SessionIdentity(val sessionId: String)
