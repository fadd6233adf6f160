/*
 * Keeps a process-wide record of the latest foreground event and the active evaluation, and
 * returns immutable Snapshot copies of it. record stores each event's fields and bumps a counter.
 * For window-content-changed events it also keeps that snapshot apart, so contentSnapshot can
 * return it later with a fresh age. bindEvaluation tags every later snapshot with a session and
 * evaluation id until clearEvaluation removes them. All methods that touch state are synchronized
 * on the object, so no snapshot mixes fields from two events.
 */
package com.example.choferpro

object ForegroundEvidenceTelemetry {
    enum class Kind { DIDI, OWN_APP, EXTERNAL_OR_SYSTEM, UNKNOWN }

    data class Snapshot(
        val sequence: Long,
        val kind: Kind,
        val sessionId: String?,
        val evaluationId: Long?,
        val packageName: String?,
        val className: String?,
        val eventType: Int?,
        val windowId: Int?,
        val observedAtElapsedMs: Long?,
        val ageMs: Long?
    )

    private val PACKAGE_OWN_APP = "date.choferpro.nextlab.lab"
    private const val PACKAGE_DIDI = "com.didiglobal.driver"
    private const val PACKAGE_DIDI_LAB = "com.choferpro.lab.didi"
    const val EVENT_TYPE_WINDOW_CONTENT_CHANGED = 0x00000800

    /**
     * Counts record calls since start or resetForTest; at 0 no event has been seen and every last*
     * field is null.
     */
    private var sequence = 0L
    private var lastPackageName: String? = null
    private var lastClassName: String? = null
    private var lastEventType: Int? = null
    private var lastWindowId: Int? = null
    private var lastObservedAtElapsedMs: Long? = null
    private var lastContentSnapshot: Snapshot? = null
    private var activeSessionId: String? = null
    private var activeEvaluationId: Long? = null

    @Synchronized
    fun bindEvaluation(sessionId: String, evaluationId: Long) {
        activeSessionId = sessionId
        activeEvaluationId = evaluationId
    }

    @Synchronized
    fun clearEvaluation(sessionId: String, evaluationId: Long) {
        // Clears only when both ids match the bound pair, so a late clear cannot drop a newer
        // binding: bind("a",1), bind("a",2), clear("a",1) keeps ("a",2).
        if (sessionId != activeSessionId || activeEvaluationId != evaluationId) return
        activeSessionId = null
        activeEvaluationId = null
    }

    @Synchronized
    fun record(
        eventType: Int,
        packageName: String?,
        className: String?,
        windowId: Int,
        observedAtElapsedMs: Long
    ): Snapshot {
        // Incremented before the snapshot is built, so the first event gets sequence 1.
        sequence += 1L
        lastPackageName = packageName
        lastClassName = className
        lastEventType = eventType
        lastWindowId = windowId
        lastObservedAtElapsedMs = observedAtElapsedMs
        // Passing the event's own time as now makes the returned ageMs 0.
        return snapshot(observedAtElapsedMs)
            .also { current ->
                if (eventType == EVENT_TYPE_WINDOW_CONTENT_CHANGED) {
                    // Other event types leave the previous content snapshot in place, with its
                    // older sequence and session.
                    lastContentSnapshot = current
                }
            }
    }

    /**
     * Age is clamped at zero: now 900 against observed 1000 gives 0, not -100.
     */
    @Synchronized
    fun snapshot(nowElapsedMs: Long): Snapshot = Snapshot(
        sequence = sequence,
        kind = classify(lastPackageName),
        sessionId = activeSessionId,
        evaluationId = activeEvaluationId,
        packageName = lastPackageName,
        className = lastClassName,
        eventType = lastEventType,
        windowId = lastWindowId,
        observedAtElapsedMs = lastObservedAtElapsedMs,
        ageMs = lastObservedAtElapsedMs?.let { (nowElapsedMs - it).coerceAtLeast(0L) }
    )

    /**
     * Null until a content-changed event is recorded; copy keeps the stored sequence, kind and ids
     * and recomputes only ageMs.
     */
    @Synchronized
    fun contentSnapshot(nowElapsedMs: Long): Snapshot? =
        lastContentSnapshot?.let { snapshot ->
            snapshot.copy(ageMs = snapshot.observedAtElapsedMs?.let { (nowElapsedMs - it).coerceAtLeast(0L) })
        }

    /**
     * Reads only constants, so it needs no lock; null gives UNKNOWN and either of two package
     * names gives DIDI.
     */
    internal fun classify(packageName: String?): Kind = when {
        packageName == null -> Kind.UNKNOWN
        packageName == PACKAGE_DIDI || packageName == PACKAGE_DIDI_LAB -> Kind.DIDI
        packageName == PACKAGE_OWN_APP -> Kind.OWN_APP
        else -> Kind.EXTERNAL_OR_SYSTEM
    }

    /**
     * Also drops the bound evaluation; the next record then starts again at sequence 1.
     */
    @Synchronized
    internal fun resetForTest() {
        sequence = 0L
        lastPackageName = null
        lastClassName = null
        lastEventType = null
        lastWindowId = null
        lastObservedAtElapsedMs = null
        lastContentSnapshot = null
        activeSessionId = null
        activeEvaluationId = null
    }
}
