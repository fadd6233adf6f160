package com.example.choferpro.platform

/**
 * Arbitra intents de observación: captura ahora si está libre, deja uno
 * pendiente si está ocupado y descarta los que superan su TTL.
 */
class ObservationIntentArbiter(
    private val ttlMs: Long = 2_500L
) {
    enum class Decision {
        CAPTURE_NOW,
        COALESCED,
        EXPIRED,
        NONE
    }

    data class Intent(
        val origin: CaptureWakeOrigin,
        val observedAtElapsedMs: Long
    )

    data class Result(
        val decision: Decision,
        val intent: Intent? = null
    )

    /**
     * At most one intent is held; a newer one overwrites it.
     */
    private var pending: Intent? = null

    fun request(intent: Intent, busy: Boolean, nowElapsedMs: Long): Result {
        // Expiry is checked before busy, so a stale intent is never stored as pending.
        if (isExpired(intent, nowElapsedMs)) return Result(Decision.EXPIRED)
        if (!busy) return Result(Decision.CAPTURE_NOW, intent)
        // El último intent reemplaza al pendiente; no se acumulan.
        pending = intent
        return Result(Decision.COALESCED, intent)
    }

    fun onIdle(nowElapsedMs: Long): Result {
        val next = pending ?: return Result(Decision.NONE)
        // Cleared even if it turns out expired, so one idle call always consumes it.
        pending = null
        return if (isExpired(next, nowElapsedMs)) {
            Result(Decision.EXPIRED)
        } else {
            Result(Decision.CAPTURE_NOW, next)
        }
    }

    fun hasPending(): Boolean = pending != null

    /**
     * Strictly greater: with the 2,500 ms default, an intent observed at 1,000 is valid at 3,500
     * and expired at 3,501.
     */
    private fun isExpired(intent: Intent, nowElapsedMs: Long): Boolean =
        (nowElapsedMs - intent.observedAtElapsedMs) > ttlFor(intent.origin)

    private fun ttlFor(origin: CaptureWakeOrigin): Long =
        when (origin) {
            // Los reintentos del parser tienen un TTL propio, más largo.
            CaptureWakeOrigin.DIDI_PARSER_RETRY -> PARSER_RETRY_TTL_MS
            else -> ttlMs
        }

    companion object {
        const val PARSER_RETRY_TTL_MS = 12_000L
    }
}
