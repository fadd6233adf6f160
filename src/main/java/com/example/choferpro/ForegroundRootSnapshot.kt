/*
 * Describes one query for the foreground root window: an outcome, the root's package, class and
 * window id when one was found, and the query's timing. Each outcome is built by a companion
 * factory. available derives its outcome from ForegroundEvidenceTelemetry.classify, while the
 * other factories fix the outcome and leave package, class and window id null. Only error sets
 * errorType.
 */
package com.example.choferpro

data class ForegroundRootSnapshot(
    val outcome: Outcome,
    val packageName: String?,
    val className: String?,
    val windowId: Int?,
    val queriedAtElapsedMs: Long,
    val queryDurationMs: Long,
    val errorType: String?
) {
    enum class Outcome {
        DIDI, OWN_APP, SYSTEM_OR_EXTERNAL, UNKNOWN, NULL,
        SERVICE_UNAVAILABLE, NOT_QUERIED, ERROR
    }

    companion object {
        fun available(
            packageName: String?,
            className: String?,
            windowId: Int,
            queriedAtElapsedMs: Long,
            queryDurationMs: Long
        ): ForegroundRootSnapshot {
            // One-to-one mapping; a null packageName here yields UNKNOWN, since NULL comes only
            // from nullRoot.
            val outcome = when (ForegroundEvidenceTelemetry.classify(packageName)) {
                ForegroundEvidenceTelemetry.Kind.DIDI -> Outcome.DIDI
                ForegroundEvidenceTelemetry.Kind.OWN_APP -> Outcome.OWN_APP
                ForegroundEvidenceTelemetry.Kind.EXTERNAL_OR_SYSTEM -> Outcome.SYSTEM_OR_EXTERNAL
                ForegroundEvidenceTelemetry.Kind.UNKNOWN -> Outcome.UNKNOWN
            }
            return ForegroundRootSnapshot(
                outcome,
                packageName,
                className,
                windowId,
                queriedAtElapsedMs,
                queryDurationMs,
                null
            )
        }

        fun nullRoot(queriedAtElapsedMs: Long, queryDurationMs: Long) =
            ForegroundRootSnapshot(Outcome.NULL, null, null, null, queriedAtElapsedMs, queryDurationMs, null)

        /**
         * notQueried and serviceUnavailable both record a zero queryDurationMs.
         */
        fun notQueried(queriedAtElapsedMs: Long) =
            ForegroundRootSnapshot(Outcome.NOT_QUERIED, null, null, null, queriedAtElapsedMs, 0L, null)

        fun serviceUnavailable(queriedAtElapsedMs: Long) =
            ForegroundRootSnapshot(Outcome.SERVICE_UNAVAILABLE, null, null, null, queriedAtElapsedMs, 0L, null)

        fun error(queriedAtElapsedMs: Long, queryDurationMs: Long, errorType: String) =
            ForegroundRootSnapshot(Outcome.ERROR, null, null, null, queriedAtElapsedMs, queryDurationMs, errorType)
    }
}
