package com.example.choferpro

/**
 * Decisión del gate de acceso del dispositivo.
 */
sealed class DeviceGateDecision {
    data object ContinueOnlineAuthorized : DeviceGateDecision()
    data object ContinueOfflineGrace : DeviceGateDecision()

    /**
     * Only Block carries data: a reason and whether local grace must be cleared too.
     */
    data class Block(
        val reason: AccessGateBlockReason,
        /** true cuando el bloqueo debe borrar el grace local. */
        val invalidarGracia: Boolean
    ) : DeviceGateDecision()
}
