/*
 * Outcome categories for a decision diagnostic: succeeded, not eligible, or failed.
 */
package com.example.choferpro

enum class UberDecisionDiagnosticStatus {
    OK,
    NOT_ELIGIBLE,
    FAILED,
}
