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
        // Any thrown failure asks WorkManager to retry with backoff instead of failing the work.
        return if (result.isSuccess) Result.success() else Result.retry()
    }
}
