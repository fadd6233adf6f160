/*
 * Defines the action name and extra keys for lab markers, and builds a marker only from validated
 * input, returning null otherwise.
 */
package com.example.choferpro

import android.os.SystemClock

object RichA11yLabMarkerContract {
    const val ACTION = "date.choferpro.nextlab.lab.action.RICH_A11Y_LAB_MARKER"
    const val EXTRA_LAB_RUN_ID = "labRunId"
    const val EXTRA_SAMPLE_ID = "sampleId"
    const val EXTRA_SURFACE_LABEL = "surfaceLabel"
    val labels: Set<String> = setOf("MAP_NORMAL", "OFFER", "CENTER_LIST", "DEMAND", "CONNECTING")

    fun create(
        labRunId: String?,
        sampleId: String?,
        surfaceLabel: String?,
        elapsedRealtimeMs: Long = SystemClock.elapsedRealtime(),
        wallTimeMs: Long = System.currentTimeMillis()
    ): RichA11yLabMarker? {
        // Run ids allow 1 to 40 letters, digits, underscores or hyphens, so an empty or
        // 41-character id yields null.
        val run = labRunId?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,40}")) } ?: return null
        val sample = sampleId?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,48}")) } ?: return null
        // Labels are matched by uppercasing, so "offer" becomes "OFFER", and anything outside the
        // five labels rejects the marker.
        val label = surfaceLabel?.uppercase()?.takeIf(labels::contains) ?: return null
        if (elapsedRealtimeMs < 0 || wallTimeMs < 0) return null
        return RichA11yLabMarker(run, sample, label, elapsedRealtimeMs, wallTimeMs)
    }
}
