/*
 * Enqueues the drain worker through WorkManager under two unique names, an immediate wake and a
 * delayed retry, and both wait for a network connection. A top-level function turns a next-attempt
 * timestamp into the tail action to take.
 */
package com.example.choferpro

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object TelemetryV2WorkScheduler {
    /**
     * Keeping separate names means scheduling a retry never replaces a pending immediate drain.
     */
    private const val UNIQUE_IMMEDIATE = "choferpro.telemetry.v2.drain"
    private const val UNIQUE_RETRY = "choferpro.telemetry.v2.retry"

    fun wake(context: Context) {
        // KEEP makes repeated wakes collapse into the one request already pending.
        enqueue(context, UNIQUE_IMMEDIATE, delayMs = 0, policy = ExistingWorkPolicy.KEEP)
    }

    fun scheduleRetry(context: Context, delayMs: Long) {
        // REPLACE lets the latest delay win, and a negative delay is treated as zero.
        enqueue(context, UNIQUE_RETRY, delayMs.coerceAtLeast(0), ExistingWorkPolicy.REPLACE)
    }

    private fun enqueue(context: Context, name: String, delayMs: Long, policy: ExistingWorkPolicy) {
        val request = OneTimeWorkRequest.Builder(TelemetryV2DrainWorker::class.java)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .apply {
                if (delayMs > 0) setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
            }
            .build()
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(name, policy, request)
    }
}

/**
 * For now=4500: null gives None, 4000 gives Wake, and 5000 gives Retry(1000), because the 500 ms
 * gap is raised to the 1000 ms floor.
 */
fun telemetryV2TailAction(nextAttemptAtMs: Long?, nowMs: Long): TelemetryV2TailAction = when {
    nextAttemptAtMs == null -> TelemetryV2TailAction.None
    nextAttemptAtMs <= nowMs -> TelemetryV2TailAction.Wake
    else -> TelemetryV2TailAction.Retry((nextAttemptAtMs - nowMs).coerceAtLeast(1000))
}
