/*
 * Names one audit image by session, evaluation and optional capture id.
 */
package com.example.choferpro

data class AuditImageIdentity(
    val sessionId: String,
    val evaluationId: String,
    val captureId: String? = null
)
