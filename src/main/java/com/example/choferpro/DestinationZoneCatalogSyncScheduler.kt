/*
 * Registers catalog syncing with WorkManager as a daily periodic job plus a one-time run. Both
 * jobs run DestinationZoneCatalogSyncWorker and both require a connected network. Because the jobs
 * use unique names with KEEP, repeated calls, for example on each startup, leave already scheduled
 * work in place instead of replacing it.
 */
package com.example.choferpro

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object DestinationZoneCatalogSyncScheduler {
    private const val STARTUP_NAME = "destination-zone-catalog-startup"
    private const val PERIODIC_NAME = "destination-zone-catalog-periodic"

    fun schedule(context: Context) {
        val appContext = context.applicationContext
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
            PERIODIC_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<DestinationZoneCatalogSyncWorker>(1, TimeUnit.DAYS)
                .setConstraints(constraints)
                .build()
        )

        // With KEEP, a new startup request is ignored while one with this name is still pending or
        // running. Once that run has finished, a later call enqueues a fresh one.
        WorkManager.getInstance(appContext).enqueueUniqueWork(
            STARTUP_NAME,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<DestinationZoneCatalogSyncWorker>()
                .setConstraints(constraints)
                .build()
        )
    }
}
