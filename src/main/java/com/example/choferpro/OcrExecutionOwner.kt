/*
 * Runs OCR requests through a replaceable backend and keeps their callbacks from reaching callers
 * whose session, evaluation or request is no longer current. submit stores each request in an
 * id-keyed map, can arm a timeout, and wraps the caller's callbacks so that success and failure
 * are delivered only while the request is in the map, not cancelled, and its context is still
 * valid. Backend completion, timeout and close each remove a request from the map, release its
 * input and disarm its timeout. cancel only marks the request and cancels its task, so removal
 * still waits for completion or timeout. A timeout also closes the backend and builds a new one
 * from the factory.
 */
package com.example.choferpro

import android.os.Handler
import com.google.mlkit.vision.text.Text
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

internal class OcrExecutionOwner(
    private val isCurrentSession: (SessionEpoch) -> Boolean,
    private val isCurrentEvaluation: (EvaluationToken, String?) -> Boolean,
    initialBackend: OcrExecutionBackend,
    private val backendFactory: (() -> OcrExecutionBackend)? = null,
    private val timeoutHandler: Handler? = null
) : AutoCloseable {
    /**
     * Set once by close; after that submit refuses requests and the wrapped callbacks deliver
     * nothing.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Ids come from incrementAndGet, so the first id is 1 and 0 is never returned.
     */
    private val nextId = AtomicLong(0L)
    /**
     * Becomes null after close, or after a timeout when the factory is missing or throws; submit
     * then returns null.
     */
    private var backend: OcrExecutionBackend? = initialBackend
    /**
     * A request stays here until complete, timeout or close removes it.
     */
    private val active = linkedMapOf<Long, ActiveRequest>()

    @Synchronized
    fun submit(
        context: OcrRequestContext,
        input: OcrInput,
        onSuccess: (Text) -> Unit,
        onFailure: (Exception) -> Unit,
        onComplete: () -> Unit = {},
        timeoutMs: Long = DEFAULT_TIMEOUT_MS,
        onTimeout: () -> Unit = {}
    ): Long? {
        val currentBackend = backend
        if (closed.get() || currentBackend == null || !context.isValid()) {
            input.release()
            return null
        }
        // Reject while any request is cancelled but not yet completed.
        if (active.values.any { it.closed.get() }) {
            input.release()
            return null
        }
        val id = nextId.incrementAndGet()
        val request = ActiveRequest(context, input, onTimeout)
        active[id] = request
        // Without a handler no timeout is armed, and only completion or close removes the request.
        timeoutHandler?.let { handler ->
            request.timeoutRunnable = Runnable { timeout(id) }
            handler.postDelayed(requireNotNull(request.timeoutRunnable), timeoutMs)
        }
        // The entry is stored before process runs, so a backend that completes synchronously still
        // finds it.
        try {
            request.task = currentBackend.process(
                input = input,
                onSuccess = { text -> if (isDeliverable(id)) onSuccess(text) },
                onFailure = { error -> if (isDeliverable(id)) onFailure(error) },
                onComplete = {
                    if (complete(id) && !closed.get()) onComplete()
                }
            )
        } catch (error: Exception) {
            // A throwing process counts as an immediate failure followed by completion, so the
            // input is still released.
            if (isDeliverable(id)) onFailure(error)
            complete(id)
            if (!closed.get()) onComplete()
        }
        return id
    }

    @Synchronized
    fun cancel(id: Long): Boolean {
        // Returns false for unknown ids, including requests that have already finished.
        val request = active[id] ?: return false
        request.closed.set(true)
        request.task?.cancel()
        // The timeout stays armed, so a backend that never completes the cancelled task still
        // frees its slot.
        return true
    }

    @Synchronized
    fun cancelAll() {
        // As in cancel, the timeouts stay armed.
        active.values.toList().forEach { request ->
            request.closed.set(true)
            request.task?.cancel()
        }
    }

    @Synchronized
    private fun isDeliverable(id: Long): Boolean {
        // Once the entry has been removed, any late backend callback is dropped.
        val request = active[id] ?: return false
        return !closed.get() && !request.closed.get() && request.context.isValid()
    }

    /**
     * With no token the evaluation check is skipped, because let gives null and null != false is
     * true.
     */
    private fun OcrRequestContext.isValid(): Boolean =
        isRequestCurrent() &&
            isCurrentSession(sessionEpoch) &&
            (evaluationToken?.let { isCurrentEvaluation(it, captureId) } != false)

    @Synchronized
    private fun complete(id: Long): Boolean {
        // Returns false if the entry is already gone, so the wrapped onComplete runs at most once
        // per id.
        val request = active.remove(id) ?: return false
        request.closed.set(true)
        request.timeoutRunnable?.let { timeoutHandler?.removeCallbacks(it) }
        request.input.release()
        return true
    }

    private fun timeout(id: Long) {
        // The callback is chosen while holding the lock but invoked after releasing it, so the
        // caller's code runs outside the monitor.
        val timeoutCallback = synchronized(this) {
            val request = active[id] ?: return
            // Finished requests are gone from active. A cancelled one still waiting for its
            // backend is dropped here too, but its onTimeout is not run.
            val cancelled = !request.closed.compareAndSet(false, true)
            request.task?.cancel()
            active.remove(id)
            request.timeoutRunnable?.let { timeoutHandler?.removeCallbacks(it) }
            // Drop the current backend and try to create a fresh one from the factory.
            val oldBackend = backend
            backend = null
            runCatching { oldBackend?.close() }
            request.input.release()
            // If the factory is null or throws, backend stays null and later submit calls return
            // null.
            backend = runCatching { backendFactory?.invoke() }.getOrNull()
            request.onTimeout.takeUnless { cancelled }
        }
        if (!closed.get()) timeoutCallback?.invoke()
    }

    internal fun timeoutForTest(id: Long) = timeout(id)

    @Synchronized
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        // The map is cleared before the inputs are released, so later backend callbacks find no
        // entry and do nothing.
        active.values.toList().also { active.clear() }.forEach { request ->
            request.closed.set(true)
            request.task?.cancel()
            request.timeoutRunnable?.let { timeoutHandler?.removeCallbacks(it) }
            request.input.release()
        }
        runCatching { backend?.close() }
        backend = null
    }

    /**
     * The task and timeoutRunnable fields are filled in by submit after the request is
     * constructed.
     */
    private data class ActiveRequest(
        val context: OcrRequestContext,
        val input: OcrInput,
        val onTimeout: () -> Unit,
        val closed: AtomicBoolean = AtomicBoolean(false),
        var task: OcrExecutionTask? = null,
        var timeoutRunnable: Runnable? = null
    )

    private companion object {
        const val DEFAULT_TIMEOUT_MS = 6_000L
    }
}
