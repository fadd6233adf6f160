/*
 * Contract for a frame provider tied to one session epoch: callers subscribe with a purpose and
 * lease consumer, then cancel the subscription.
 */
package com.example.choferpro

interface FrameSource : AutoCloseable {
    val sessionEpoch: SessionEpoch
    fun isAccepting(): Boolean

    fun request(
        purpose: String,
        consumer: (FrameLease) -> Boolean
    ): Subscription?

    fun cancel(subscription: Subscription?): Boolean

    data class Subscription internal constructor(
        val id: Long,
        val purpose: String,
        val epoch: SessionEpoch
    )
}
