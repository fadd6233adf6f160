/*
 * Two pure checks on an offer's signature and generation number: one flags a repeat of the live
 * appearance, and the other accepts the same signature when it shows up under a different
 * generation.
 */
package com.example.choferpro

object OfferAppearanceDedupPolicy {

    fun blocksSameAppearance(
        currentSignature: String?,
        currentGeneration: Long,
        liveSignature: String?,
        liveGeneration: Long?
    ): Boolean {
        // A null signature or generation 0 never blocks; for example, a signature equal to live's
        // with generations 5 and 5 blocks.
        return currentSignature != null && currentGeneration > 0L &&
            currentSignature == liveSignature &&
            liveGeneration != null && currentGeneration == liveGeneration
    }

    fun allowsNewAppearanceSameSignature(
        currentSignature: String?,
        currentGeneration: Long,
        previousPublishedSignature: String?,
        previousPublishedGeneration: Long?
    ): Boolean {
        // Generation 6 against published generation 5 with an equal signature passes, while a null
        // previous generation fails.
        return currentSignature != null && currentGeneration > 0L &&
            currentSignature == previousPublishedSignature &&
            previousPublishedGeneration != null && currentGeneration != previousPublishedGeneration
    }
}
