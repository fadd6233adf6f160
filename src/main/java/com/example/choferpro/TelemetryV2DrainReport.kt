/*
 * Counts from one drain run, plus whether an auth refresh was tried.
 */
package com.example.choferpro

data class TelemetryV2DrainReport(
    val selected: Int,
    val acknowledged: Int,
    val rescheduled: Int,
    val authRefreshAttempted: Boolean
)
