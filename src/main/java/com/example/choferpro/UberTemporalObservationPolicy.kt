/*
 * Holds the retry limits and delays, plus the boolean gates that decide whether an Uber
 * observation is suppressed or retried.
 */
package com.example.choferpro

object UberTemporalObservationPolicy {

    const val MAX_INCOMPLETE_RETRIES = 2
    const val RETRY_DELAY_MS = 180L
    const val PASSIVE_CARD_RETRY_DELAY_MS = 500L

    fun suppressWakeWhilePublished(
        uberWake: Boolean,
        liveSignature: String?,
        bubbleVisible: Boolean,
        technicalHideActive: Boolean
    ): Boolean = uberWake &&
        liveSignature != null &&
        bubbleVisible &&
        !technicalHideActive

    /**
     * With MAX_INCOMPLETE_RETRIES at 2, attempts 0 and 1 retry, while attempt 2 or any negative
     * value does not.
     */
    fun shouldRetryIncomplete(attempt: Int): Boolean =
        attempt in 0 until MAX_INCOMPLETE_RETRIES

    fun shouldRetryPassiveCard(
        selectedUber: Boolean,
        visualCardConfirmed: Boolean,
        parserSucceeded: Boolean
    ): Boolean = selectedUber && visualCardConfirmed && !parserSucceeded
}
