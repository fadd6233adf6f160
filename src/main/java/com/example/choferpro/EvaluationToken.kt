/*
 * Identifies one evaluation within a session, with an optional epoch.
 */
package com.example.choferpro

data class EvaluationToken(
    val sessionId: String,
    val evaluationId: Long,
    val sessionEpoch: SessionEpoch? = null
)
