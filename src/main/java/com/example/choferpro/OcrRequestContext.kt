/*
 * Session, evaluation and capture identity that decides whether a request is still current.
 */
package com.example.choferpro

internal data class OcrRequestContext(
    val sessionEpoch: SessionEpoch,
    val evaluationToken: EvaluationToken? = null,
    val captureId: String? = null,
    val isRequestCurrent: () -> Boolean = { true }
)
