/*
 * Pairs a strategy's capture decision with whether it matches the legacy request.
 */
package com.example.choferpro.platform

data class ShadowEvaluation(
    val strategyId: String,
    val decision: CaptureIngressDecision,
    val legacyRequestedCapture: Boolean,
    val agreesWithLegacy: Boolean
)
