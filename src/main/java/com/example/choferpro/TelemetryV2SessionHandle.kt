/*
 * Identifies an open session by id, start timestamp string and an optional black-box session id.
 */
package com.example.choferpro

data class TelemetryV2SessionHandle(
    val sessionId: String,
    val startedAt: String,
    val blackBoxSessionId: String? = null
)
