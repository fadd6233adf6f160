/*
 * Skips repeat work on an unchanged screen by tracking only the latest fingerprint and its
 * outcome. Call begin before processing and complete with the same fingerprint afterwards. Every
 * method locks the instance, and clear drops the tracked entry.
 */
package com.example.choferpro

class UberEarlyVisualDedup(
    private val windowMs: Long = 10_000L,
    private val retryDelayMs: Long = 1_500L,
) {
    private var entry: Entry? = null

    @Synchronized
    fun begin(
        fingerprint: Long,
        nowMs: Long,
    ): UberEarlyVisualDecision {
        val current = entry
        // Starts fresh on first use, on a new fingerprint, or more than windowMs after the last
        // begin or complete; with the default 10000, an entry completed at 2500 is reprocessed at
        // 12501.
        if (current == null || current.fingerprint != fingerprint || nowMs - current.startedAtMs > windowMs) {
            entry = Entry(fingerprint, nowMs, UberEarlyVisualOutcome.IN_FLIGHT)
            return UberEarlyVisualDecision.PROCESS
        }

        return when (current.outcome) {
            UberEarlyVisualOutcome.IN_FLIGHT,
            UberEarlyVisualOutcome.SUCCESS,
            -> UberEarlyVisualDecision.SKIP

            UberEarlyVisualOutcome.FAILURE -> {
                // Allows one retry per failure, no sooner than retryDelayMs after completion:
                // failed at 500, begin at 1000 skips, begin at 2000 retries.
                if (!current.retryUsed && nowMs - current.startedAtMs >= retryDelayMs) {
                    current.retryUsed = true
                    current.startedAtMs = nowMs
                    current.outcome = UberEarlyVisualOutcome.IN_FLIGHT
                    UberEarlyVisualDecision.PROCESS
                } else {
                    UberEarlyVisualDecision.SKIP
                }
            }
        }
    }

    @Synchronized
    fun complete(
        fingerprint: Long,
        success: Boolean,
        nowMs: Long,
    ) {
        val current = entry ?: return
        // Ignores stale completions for a fingerprint that has since been replaced.
        if (current.fingerprint != fingerprint) return
        current.startedAtMs = nowMs
        current.outcome = if (success) UberEarlyVisualOutcome.SUCCESS else UberEarlyVisualOutcome.FAILURE
    }

    @Synchronized
    fun clear() {
        entry = null
    }

    private data class Entry(
        val fingerprint: Long,
        var startedAtMs: Long,
        var outcome: UberEarlyVisualOutcome,
        var retryUsed: Boolean = false,
    )
}
