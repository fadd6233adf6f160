/*
 * Records diagnostics of a visual frame gate. Each event becomes one text line that goes to logcat
 * at once and is appended to a per-session file by a single background thread. start picks the
 * session and its file; before the first start, lines reach logcat only. frame calls add to
 * counters for a time window, which is written as one FRAME_WINDOW line once it spans windowMs, or
 * when start, observation or close flushes it. All mutable state is guarded by the instance lock,
 * which the *Locked helpers expect the caller to hold.
 */
package com.example.choferpro

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/** Append-only field diagnostics of the visual frame gate, one log file per capture session. */
internal class Field06VisualDiagnostics(context: Context) : AutoCloseable {

    private val root = File(context.applicationContext.filesDir, "field-validation-06")
    /**
     * One worker with a bounded queue keeps file lines in queue order. AbortPolicy makes execute
     * throw once maxPendingTasks writes are waiting, so a slow disk drops lines instead of
     * blocking the caller.
     */
    private val executor = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, ArrayBlockingQueue(Field06DiagnosticRules.maxPendingTasks), { Thread(it, "ChoferProField06") }, ThreadPoolExecutor.AbortPolicy())
    private val closed = AtomicBoolean(false)
    /**
     * Never reset by start, so eventSeq keeps rising across sessions.
     */
    private val sequence = AtomicLong()
    private var sessionId = "NA"
    private var epoch = -1L
    private var eventsFile: File? = null
    /**
     * Lines are counted when they are handed to the executor, before they are written.
     */
    private var eventsQueued = 0
    private var bytesQueued = 0L
    /**
     * A null start means no window is open; the -1 values below mean the window holds no frame.
     */
    private var windowStartMs: Long? = null
    private var windowEndMs: Long? = null
    private var frameCount = 0L
    private var candidateCount = 0L
    private var wakeCount = 0L
    private var lastFrameSequence = -1L
    private var lastImageTimestampNs = -1L

    fun start(session: String, sessionEpoch: Long) {
        synchronized(this) {
            // The pending window is flushed before the session changes, so its line carries the
            // old session id and goes to the old file.
            flushWindowLocked(SystemClock.elapsedRealtime(), null, null, null)
            sessionId = session
            epoch = sessionEpoch
            // Any character other than letters, digits, underscore, dot or hyphen becomes '_', so
            // "drive 1/a" with epoch 3 gives FIELD06_drive_1_a_ep3.log.
            val safe = session.replace(Regex("[^A-Za-z0-9_.-]"), "_")
            eventsFile = File(root, "FIELD06_${safe}_ep$sessionEpoch.log")
            // The event and byte budget is per session.
            eventsQueued = 0
            bytesQueued = 0L
            emitLocked("SESSION_START", "sessionId=$sessionId sessionEpoch=$epoch")
        }
    }

    fun observation(active: Boolean, reason: String) {
        synchronized(this) {
            // Closing the window first keeps its line ahead of the observation line.
            flushWindowLocked(SystemClock.elapsedRealtime(), null, null, null)
            emitLocked("OBSERVATION", "active=$active reason=${clean(reason)}")
        }
    }

    fun frame(
        frameSequence: Long,
        imageTimestampNs: Long,
        elapsedMs: Long,
        platform: DriverPlatform,
        features: VisualFirstFeatures,
        decision: VisualCandidateOwner.Decision
    ) {
        synchronized(this) {
            if (windowStartMs == null) windowStartMs = elapsedMs
            windowEndMs = elapsedMs
            frameCount++
            if (decision.looksLikeCard) candidateCount++
            if (decision.shouldWake || decision.retryDue) wakeCount++
            lastFrameSequence = frameSequence
            lastImageTimestampNs = imageTimestampNs
            // The frame that reaches windowMs is counted in the window it closes. Only that
            // frame's platform, features and decision are written, and the next frame opens a new
            // window.
            if (elapsedMs - (windowStartMs ?: elapsedMs) >= Field06DiagnosticRules.windowMs) flushWindowLocked(elapsedMs, platform, features, decision)
        }
    }

    fun gate(event: String, details: String, evaluationId: Long? = null) {
        // A missing evaluationId is written as -1.
        synchronized(this) { emitLocked("GATE", "event=${clean(event)} evaluationId=${evaluationId ?: -1L} details=${clean(details)}") }
    }

    fun transition(name: String, details: String, evaluationId: Long? = null) {
        synchronized(this) { emitLocked("TRANSITION", "name=${clean(name)} evaluationId=${evaluationId ?: -1L} details=${clean(details)}") }
    }

    fun rescue(windowId: Long, reason: String, stableMs: Long, state: String, evaluationId: Long?) {
        synchronized(this) {
            emitLocked("RESCUE", "sessionId=$sessionId sessionEpoch=$epoch windowId=$windowId reason=${clean(reason)} stableMs=$stableMs state=${clean(state)} evaluationId=${evaluationId ?: -1L}")
        }
    }

    private fun flushWindowLocked(
        elapsedMs: Long,
        platform: DriverPlatform?,
        features: VisualFirstFeatures?,
        decision: VisualCandidateOwner.Decision?
    ) {
        // Frame counts are only reset together with the window start, so nothing is written when
        // no frame has arrived since the last flush.
        if (windowStartMs == null && frameCount == 0L) return
        val details = buildString {
            append("sessionId=").append(sessionId).append(" sessionEpoch=").append(epoch).append(' ')
            append("startMs=").append(windowStartMs ?: elapsedMs).append(" endMs=").append(windowEndMs ?: elapsedMs).append(' ')
            append("frames=").append(frameCount).append(" candidates=").append(candidateCount).append(" wakes=").append(wakeCount).append(' ')
            append("lastFrameSequence=").append(lastFrameSequence).append(" lastImageTimestampNs=").append(lastImageTimestampNs).append(' ')
            // Flushes from start, observation or close pass no platform, so the line shows NA.
            append("platform=").append(platform ?: "NA").append(' ')
            if (features != null) {
                append("light=").append(features.lightCoverage).append(" dark=").append(features.darkCoverage).append(' ')
                append("neutral=").append(features.neutralCoverage).append(" meanDiff=").append(features.meanFrameDiff).append(' ')
                append("hotBlocks=").append(features.hotBlocks).append('/').append(features.blockCount).append(' ')
            }
            if (decision != null) {
                append("card=").append(decision.looksLikeCard).append(" wake=").append(decision.shouldWake).append(' ')
                append("reason=").append(clean(decision.reason)).append(" retryDue=").append(decision.retryDue)
            }
        }
        emitLocked("FRAME_WINDOW", details)
        windowStartMs = null; windowEndMs = null; frameCount = 0; candidateCount = 0; wakeCount = 0
        lastFrameSequence = -1L; lastImageTimestampNs = -1L
    }

    private fun emitLocked(type: String, details: String) {
        val seq = sequence.incrementAndGet()
        // monoMs is the time of emission, not the elapsedMs that frame callers pass in.
        val monotonic = SystemClock.elapsedRealtime()
        val line = "FIELD06 $type eventSeq=$seq monoMs=$monotonic $details\n"
        Log.i(TAG, line.trimEnd())
        // With no session started, the line stops here after the logcat write.
        val file = eventsFile ?: return
        // The budget is measured in UTF-8 bytes, including the newline.
        val size = line.toByteArray(Charsets.UTF_8).size.toLong()
        if (!Field06DiagnosticRules.canPersist(eventsQueued, bytesQueued, size)) {
            Log.w(TAG, "diagnostic_event_skipped reason=LIMIT type=$type")
            return
        }
        eventsQueued++; bytesQueued += size
        try {
            // The task uses the file captured above, so a later start cannot redirect lines that
            // are already queued.
            executor.execute {
                try {
                    // The directory is created on each write, and appendText opens and closes the
                    // file every time.
                    root.mkdirs()
                    file.appendText(line)
                } catch (t: Throwable) {
                    Log.w(TAG, "diagnostic_event_write_failed", t)
                }
            }
        } catch (_: RejectedExecutionException) {
            Log.w(TAG, "diagnostic_queue_rejected type=$type")
        }
    }

    /**
     * Replacing CR and LF keeps every event on a single line.
     */
    private fun clean(value: String) = value.replace("\n", "_").replace("\r", "_")

    override fun close() {
        // Only the first call proceeds. The other methods do not check closed, and after shutdown
        // their writes are rejected and logged in emitLocked.
        if (!closed.compareAndSet(false, true)) return
        // The last window is queued before shutdown, so it is still written.
        synchronized(this) { flushWindowLocked(SystemClock.elapsedRealtime(), null, null, null) }
        executor.shutdown()
        try {
            // Waits at most closeWaitMs and ignores the result. Writes still pending at that point
            // are not cancelled.
            executor.awaitTermination(Field06DiagnosticRules.closeWaitMs, TimeUnit.MILLISECONDS)
        } catch (t: Throwable) {
            Log.w(TAG, "diagnostic_flush_failed", t)
        }
    }

    private companion object { const val TAG = "CP_FIELD06_DIAG" }
}
