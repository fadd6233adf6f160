package com.example.choferpro

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class DestinationZoneCatalogSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        val result = runCatching {
            DestinationZoneCatalogRepository.refreshFromServer(applicationContext)
        }
        // A failed fetch, thrown or answered with another status or an unreadable body, asks
        // WorkManager to retry with backoff instead of failing the work.
        return if (result.getOrDefault(false)) Result.success() else Result.retry()
    }
}
