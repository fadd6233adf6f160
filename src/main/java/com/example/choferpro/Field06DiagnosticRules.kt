/*
 * Holds per-session limits for persisted diagnostic events.
 */
package com.example.choferpro

object Field06DiagnosticRules
{
    const val maxEventsPerSession = 2048
    const val maxSessionBytes = 2L * 1024L * 1024L
    const val maxPendingTasks = 64
    const val windowMs = 1000L
    const val closeWaitMs = 1500L

    // Rejects negative sizes; an event that exactly fills the 2 MiB budget passes, but nothing
    // passes once 2048 events are counted.
    fun canPersist(
        eventCount: Int,
        currentBytes: Long,
        nextBytes: Long
    ): Boolean =
        eventCount < maxEventsPerSession &&
                nextBytes >= 0L &&
                currentBytes + nextBytes <= maxSessionBytes
}
