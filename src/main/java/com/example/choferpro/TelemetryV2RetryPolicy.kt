/*
 * Computes an exponential retry backoff with up to 25% jitter added.
 */
package com.example.choferpro

import kotlin.random.Random

object TelemetryV2RetryPolicy {
    fun nextDelayMs(attemptsAfterFailure: Int, jitterUnit: Double = Random.nextDouble()): Long {
        require(attemptsAfterFailure >= 1)
        require(jitterUnit in 0.0..1.0)
        // Capping the exponent at 8 keeps the shift small; beyond that the time cap decides
        // anyway.
        val exponent = minOf(attemptsAfterFailure - 1, 8)
        // Doubles from 5 s per failure up to 15 min: 3 failures give 20 s, 8 give 640 s, 9 or more
        // give 900 s.
        val base = minOf(5_000L * (1L shl exponent), 15 * 60_000L)
        // Adds 0 to 25% of base, so the first failure waits between 5 and 6.25 s.
        return base + (base * 0.25 * jitterUnit).toLong()
    }
}
