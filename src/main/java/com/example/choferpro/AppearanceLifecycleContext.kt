/*
 * Immutable value holding a session epoch, a generation and an optional token.
 */
package com.example.choferpro

data class AppearanceLifecycleContext(
    val sessionEpoch: SessionEpoch,
    val appearanceGeneration: Long,
    val evaluationToken: EvaluationToken? = null
)
