package com.example.choferpro.platform

/**
 * Observación compacta de un despertar de captura.
 */
data class CaptureObservation(
    val observedAtElapsedMs: Long,
    val wakeOrigin: CaptureWakeOrigin,
    val strategyId: String,
    val projectionSessionActive: Boolean
)
