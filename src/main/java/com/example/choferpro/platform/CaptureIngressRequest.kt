package com.example.choferpro.platform

/**
 * Entrada mínima para la estrategia de admisión de captura.
 */
data class CaptureIngressRequest(
    val origin: CaptureWakeOrigin,
    val observedAtElapsedMs: Long
)
