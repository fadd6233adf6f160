/*
 * Stores the chosen performance mode in private shared preferences and maps each mode to a fixed
 * set of timing values. Code calls load and save to read and write the mode, then timing to get
 * the delays for that mode.
 */
package com.example.choferpro

import android.content.Context

internal object ChoferPerformanceProfile {
    const val PREF_KEY = "choferPerformanceMode"
    private const val PREFS_NAME = "ChoferProPrefs"

    fun load(context: Context): ChoferPerformanceMode {
        val stored = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(PREF_KEY, ChoferPerformanceMode.NORMAL.name)
        // A missing or unknown stored name falls back to NORMAL instead of throwing.
        return ChoferPerformanceMode.entries.firstOrNull { it.name == stored }
            ?: ChoferPerformanceMode.NORMAL
    }

    fun save(context: Context, mode: ChoferPerformanceMode) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(PREF_KEY, mode.name).apply()
    }

    fun timing(mode: ChoferPerformanceMode): ChoferPerformanceTiming = when (mode) {
        ChoferPerformanceMode.NORMAL -> ChoferPerformanceTiming(
            visualSampleIntervalMs = 120L,
            visualAbsenceGraceMs = 1_200L,
            passiveCaptureWatchdogMs = 1_000L,
            passiveRetryDelayMs = 500L,
            uberIdleProbeIntervalMs = 600L
        )
        // Every interval is longer here; for example, sampling runs every 240 ms instead of 120
        // ms.
        ChoferPerformanceMode.EQUIPOS_MODESTOS -> ChoferPerformanceTiming(
            visualSampleIntervalMs = 240L,
            visualAbsenceGraceMs = 2_600L,
            passiveCaptureWatchdogMs = 2_000L,
            passiveRetryDelayMs = 600L,
            uberIdleProbeIntervalMs = 720L
        )
    }
}
