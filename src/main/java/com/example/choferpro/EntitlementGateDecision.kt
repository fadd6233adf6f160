/*
 * Tells the entitlement gate to continue in offline grace, validate a device key, or block with a
 * reason.
 */
package com.example.choferpro

internal sealed class EntitlementGateDecision {

    data object ContinueOfflineGrace : EntitlementGateDecision()

    data class ValidateDevice(val deviceKey: String) : EntitlementGateDecision()

    data class Block(
        val reason: AccessGateBlockReason,
        val invalidarGracia: Boolean,
    ) : EntitlementGateDecision()
}
