/*
 * Economy diagnostic status and reason; evaluate sets metrics only for OK.
 */
package com.example.choferpro

data class UberEconomyDiagnosticResult(
    val status: UberEconomyDiagnosticStatus,
    val reason: String,
    val metrics: EconomicMetricResult? = null,
)
