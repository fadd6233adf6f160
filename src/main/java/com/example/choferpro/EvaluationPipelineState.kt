package com.example.choferpro

/**
 * Seven named stages of the evaluation pipeline, starting from IDLE.
 */
enum class EvaluationPipelineState {
    IDLE,
    WAITING_CLEAN_INPUT,
    DETECTING_SURFACE,
    PROCESSING_OFFER,
    CENTRO_LIST,
    PUBLISHING,
    WAITING_AUDIT_OUTPUT
}
