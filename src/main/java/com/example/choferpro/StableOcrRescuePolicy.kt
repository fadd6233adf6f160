/*
 * Decides, frame by frame, whether to request one OCR rescue once the visual features have stayed
 * unchanged for minStableMs. Each new fingerprint opens a window with a fresh id in TRACKING.
 * observe moves the window to a pending state, and the mark methods turn that pending state into
 * its executed state. The window then stays consumed until the features change, resetWindow runs
 * or bindEpoch sees a new epoch.
 */
package com.example.choferpro

class StableOcrRescuePolicy(
    private val minStableMs: Long = DEFAULT_MIN_STABLE_MS
) {
    enum class State {
        TRACKING,
        FAST_PENDING,
        FAST_EXECUTED,
        RESCUE_PENDING,
        RESCUE_EXECUTED
    }

    data class Decision(
        val shouldRequest: Boolean,
        val windowId: Long,
        val reason: String,
        val stableDurationMs: Long,
        val state: State
    )

    companion object {
        const val DEFAULT_MIN_STABLE_MS = 1_500L
    }

    private var epoch: Long? = null
    private var fingerprint: String? = null
    private var stableSinceMs: Long? = null
    private var windowId = 0L
    private var nextWindowId = 0L
    private var state = State.TRACKING

    @Synchronized
    fun bindEpoch(value: Long) {
        if (epoch != value) {
            epoch = value
            nextWindowId = 0L
            resetWindowLocked()
            // Clearing the fingerprint makes the next observe open yet another window, so bind(7)
            // leaves windowId 1 and the first observe after it moves to 2.
            fingerprint = null
        }
    }

    @Synchronized
    fun observe(
        nowMs: Long,
        features: VisualFirstFeatures,
        quickWake: Boolean,
        lifecycleEligible: Boolean,
        busy: Boolean
    ): Decision {
        val nextFingerprint = fingerprint(features)
        // Any change in the rounded fingerprint restarts the stability clock and drops whatever
        // the previous window had executed.
        if (fingerprint != nextFingerprint) {
            fingerprint = nextFingerprint
            nextWindowId += 1L
            windowId = nextWindowId
            stableSinceMs = nowMs
            state = State.TRACKING
        } else if (stableSinceMs == null) {
            stableSinceMs = nowMs
        }

        // This is checked before eligibility and stability, so a quick wake never requests here
        // and only moves a TRACKING window to FAST_PENDING.
        if (quickWake) {
            if (state == State.TRACKING) state = State.FAST_PENDING
            return decision(false, nowMs, "FAST_VISUAL_PENDING")
        }
        val stableSince = stableSinceMs ?: nowMs
        // With the default, stable since 10_000 and now 11_200 gives 1_200, which is below 1_500,
        // so the answer is STABILITY_WINDOW; from 11_500 on the check passes.
        val stableDuration = nowMs - stableSince
        if (!lifecycleEligible) {
            return decision(false, nowMs, "LIFECYCLE_BLOCKED")
        }
        if (state == State.RESCUE_EXECUTED || state == State.FAST_EXECUTED) {
            return decision(false, nowMs, "WINDOW_CONSUMED")
        }
        if (state == State.FAST_PENDING) {
            return decision(false, nowMs, "FAST_VISUAL_PENDING")
        }
        if (state == State.RESCUE_PENDING) {
            return decision(false, nowMs, "RESCUE_PENDING")
        }
        if (stableDuration < minStableMs) {
            return decision(false, nowMs, "STABILITY_WINDOW")
        }
        // Busy is checked last, so a busy frame leaves the window in TRACKING and a later idle
        // frame can still request.
        if (busy) return decision(false, nowMs, "BUSY")
        // Marking the window pending before answering true stops later observe calls in this
        // window from requesting again.
        state = State.RESCUE_PENDING
        return decision(true, nowMs, "STABLE_OCR_RESCUE")
    }

    @Synchronized
    fun markFastPathResult(started: Boolean) {
        // A false result leaves the window in FAST_PENDING, so observe keeps reporting
        // FAST_VISUAL_PENDING for it.
        if (state != State.FAST_PENDING) return
        if (started) state = State.FAST_EXECUTED
    }

    @Synchronized
    fun markRequestResult(started: Boolean) {
        // As on the fast path, only a window still waiting for its rescue is marked, so a window
        // opened since the decision keeps its own.
        if (state != State.RESCUE_PENDING) return
        if (started) state = State.RESCUE_EXECUTED
    }

    @Synchronized
    fun resetWindow() {
        resetWindowLocked()
        fingerprint = null
    }

    @Synchronized
    fun snapshotState(): State = state

    @Synchronized
    fun snapshotWindowId(): Long = windowId

    private fun decision(
        shouldRequest: Boolean,
        nowMs: Long,
        reason: String
    ): Decision {
        val start = stableSinceMs ?: nowMs
        return Decision(
            shouldRequest = shouldRequest,
            windowId = windowId,
            reason = reason,
            stableDurationMs = nowMs - start,
            state = state
        )
    }

    private fun resetWindowLocked() {
        nextWindowId += 1L
        windowId = nextWindowId
        stableSinceMs = null
        state = State.TRACKING
    }

    /**
     * Coverages are scaled by 1_000 and truncated, so 0.4567, 0.25, 0.5 and 0.125 with 3 blocks
     * give "456:250:500:125:3", and shifts under 0.001 may keep the same fingerprint.
     */
    private fun fingerprint(features: VisualFirstFeatures): String = listOf(
        (features.lightCoverage * 1_000.0).toInt(),
        (features.darkCoverage * 1_000.0).toInt(),
        (features.neutralCoverage * 1_000.0).toInt(),
        (features.meanSaturation * 1_000.0).toInt(),
        features.blockCount
    ).joinToString(":")
}
