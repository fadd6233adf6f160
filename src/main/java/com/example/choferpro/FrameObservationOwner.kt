/*
 * Routes ImageReader availability events to one callback at a time. A request installs a listener
 * on the handler's thread, and the listener drops its lease when the callback returns false or
 * throws. Shared state is guarded by this object's monitor. Cancel, close or a false return all
 * clear both the lease and the listener.
 */
package com.example.choferpro

import android.media.ImageReader
import android.os.Handler

class FrameObservationOwner(
    private val reader: ImageReader,
    private val handler: Handler
) {
    data class Lease(val id: Long, val purpose: String)

    private var sequence = 0L
    private var active: Lease? = null
    private var consumer: ((ImageReader) -> Boolean)? = null

    // Only one lease may observe the reader at a time; a second request gets null.
    @Synchronized
    fun request(purpose: String, callback: (ImageReader) -> Boolean): Lease? {
        if (active != null) return null
        val lease = Lease(++sequence, purpose)
        active = lease
        consumer = callback
        reader.setOnImageAvailableListener({ current ->
            val routed = synchronized(this) { consumer } ?: return@setOnImageAvailableListener
            val keep = try {
                routed(current)
            } catch (e: Exception) {
                false
            }
            // Passing the captured lease means an old listener cannot clear a newer request's
            // lease, since each lease has a distinct id.
            if (!keep) releaseIfCurrent(lease)
        }, handler)
        return lease
    }

    @Synchronized
    fun cancel(lease: Lease?): Boolean {
        if (lease == null || active != lease) return false
        clear()
        return true
    }

    @Synchronized
    fun activeLease(): Lease? = active

    fun drainPending() {
        while (true) {
            val image = try {
                reader.acquireLatestImage()
            } catch (e: Exception) {
                null
            } ?: break
            image.close()
        }
    }

    @Synchronized
    fun close() = clear()

    @Synchronized
    private fun releaseIfCurrent(lease: Lease) {
        if (active == lease) clear()
    }

    private fun clear() {
        active = null
        consumer = null
        try {
            reader.setOnImageAvailableListener(null, null)
        } catch (e: Exception) {
        }
    }
}
