/*
 * Dedup state per fingerprint: still running, finished successfully, or failed.
 */
package com.example.choferpro

enum class UberEarlyVisualOutcome {
    IN_FLIGHT,
    SUCCESS,
    FAILURE,
}
