/*
 * Wraps one captured frame with its session epoch, id and capture time, and runs the release
 * action at most once; later close calls do nothing.
 */
package com.example.choferpro

class FrameLease internal constructor(
    val sessionEpoch: SessionEpoch,
    val frameId: FrameId,
    val capturedAtMonotonicNs: Long,
    val payload: FramePayload,
    private val releaseResource: () -> Unit
) : AutoCloseable {
    private var released: Boolean = false

    @Synchronized
    override fun close() {
        if (released) return
        released = true
        releaseResource()
    }

    @Synchronized
    fun isReleased(): Boolean = released
}
