/*
 * Drains queued telemetry in a background WorkManager job by handing the outbox to a coordinator
 * that sends at most 50 items per pass, then plans the next run. The coordinator reports through a
 * callback, so the worker blocks on a latch until it arrives or 35 seconds pass. After the wait,
 * the outbox's earliest pending attempt time decides whether to wake, schedule a delayed retry or
 * do nothing.
 */
package com.example.choferpro

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class TelemetryV2DrainWorker(
    appContext: Context,
    params: WorkerParameters
) : Worker(appContext, params) {

    override fun doWork(): Result {
        val outbox = TelemetryV2Outbox(applicationContext)
        return try {
            val stats = outbox.stats()
            // With nothing pending, no token, sender or coordinator is created.
            if (stats.pendingCount == 0L) return Result.success()

            // The latch turns the callback-based drain into the blocking result that doWork must
            // return.
            val latch = CountDownLatch(1)
            var report: TelemetryV2DrainReport? = null
            TelemetryV2DrainCoordinator(
                outbox = outbox,
                tokenProvider = FirebaseTelemetryV2TokenProvider(),
                sender = TelemetryV2HttpBatchSender()
            ).drainOnce(50) { value ->
                report = value
                latch.countDown()
            }

            // The drain completes asynchronously; if it does not finish in time, retry later.
            if (!latch.await(DRAIN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                // On a timeout the job still reports success, and the follow-up run comes from
                // this retry 10_000 ms later.
                TelemetryV2WorkScheduler.scheduleRetry(applicationContext, 10_000L)
                return Result.success()
            }

            // This runs after the drain, so the next-attempt time reflects the items that were
            // just sent or deferred.
            when (val action = telemetryV2TailAction(
                nextAttemptAtMs = outbox.earliestNextAttemptAtMs(),
                nowMs = System.currentTimeMillis()
            )) {
                TelemetryV2TailAction.None -> Unit
                TelemetryV2TailAction.Wake ->
                    TelemetryV2WorkScheduler.wake(applicationContext)
                is TelemetryV2TailAction.Retry ->
                    TelemetryV2WorkScheduler.scheduleRetry(applicationContext, action.delayMs)
            }
            Result.success()
        } finally {
            // Every path closes the outbox, including early returns and thrown exceptions.
            outbox.close()
        }
    }

    private companion object {
        /**
         * Seconds, used only as the latch wait limit.
         */
        const val DRAIN_TIMEOUT_SECONDS = 35L
    }
}
