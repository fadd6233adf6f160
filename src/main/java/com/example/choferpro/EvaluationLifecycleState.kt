package com.example.choferpro

/**
 * Four lifecycle states that an evaluation can be tagged with.
 */
enum class EvaluationLifecycleState {
    ACTIVE,
    TERMINAL,
    CANCELLED,
    SESSION_INVALIDATED
}
