package com.example.choferpro.platform

/**
 * DefaultCaptureIngressStrategy never returns COALESCE; the other three values it does.
 */
enum class CaptureIngressDecision {
    CAPTURE,
    COALESCE,
    REAUTHORIZE,
    IGNORE
}
