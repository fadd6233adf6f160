/*
 * Bundles a decision diagnostic's status, reason text and optional decision result.
 */
package com.example.choferpro

data class UberDecisionDiagnosticResult(
    val status: UberDecisionDiagnosticStatus,
    val reason: String,
    val decision: CommonDecisionResult? = null,
)
