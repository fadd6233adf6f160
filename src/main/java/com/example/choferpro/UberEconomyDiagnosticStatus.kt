/*
 * Economy diagnostic outcomes: metrics computed, input missing or invalid, or parser unsuccessful.
 */
package com.example.choferpro

enum class UberEconomyDiagnosticStatus {
    OK,
    FAILED,
    NOT_ELIGIBLE,
}
