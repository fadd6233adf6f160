/*
 * Runs delayed actions on a Handler, with at most one pending action per key, and scheduling a key
 * again replaces its earlier action. All map access is synchronized on the scheduler, and each
 * action runs outside that lock.
 */
package com.example.choferpro

import android.os.Handler

class RetryScheduler(
    private val handler: Handler
) {
    private val pending = linkedMapOf<String, Runnable>()

    @Synchronized
    fun schedule(key: String, delayMs: Long, action: () -> Unit) {
        cancel(key)
        // The lateinit var lets the runnable compare itself with the map entry to detect
        // replacement.
        lateinit var runnable: Runnable
        runnable = Runnable {
            synchronized(this) {
                // A post that was cancelled or replaced after the handler took it does nothing.
                if (pending[key] !== runnable) return@Runnable
                pending.remove(key)
            }
            action()
        }
        pending[key] = runnable
        handler.postDelayed(runnable, delayMs)
    }

    @Synchronized
    fun cancel(key: String): Boolean {
        val runnable = pending.remove(key) ?: return false
        handler.removeCallbacks(runnable)
        return true
    }

    @Synchronized
    fun cancelAll() {
        pending.values.toList().forEach(handler::removeCallbacks)
        pending.clear()
    }

    @Synchronized
    fun isPending(key: String): Boolean = pending.containsKey(key)
}
