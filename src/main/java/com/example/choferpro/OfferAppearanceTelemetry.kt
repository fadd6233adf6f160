/*
 * Tracks whether a ride offer is on screen during a session and reports state changes as
 * AppearanceTelemetryEvent values through the emit callback. It keeps a surface state, a lifecycle
 * state and a generation counter. bindSession must be called first, because currentContext returns
 * null until an epoch is bound. A context captures the session epoch and the current generation.
 * requestAbsence, cancelPendingAbsence and confirmAbsence act only while both still match, so any
 * generation bump or new epoch makes older contexts stale. Each event records the state fields as
 * they are at emit time, so the order of assignments and emits decides what each event reports.
 */
package com.example.choferpro

class OfferAppearanceTelemetry(
    private val sessionId: String,
    private val emit: (AppearanceTelemetryEvent) -> Unit = {}
) {
    // Holds the context of the last accepted requestAbsence. confirmAbsence and
    // cancelPendingAbsence act only when they receive a context that compares equal to it.
    private var pendingAbsence: AppearanceLifecycleContext? = null
    // Null means no session is bound. In that case currentContext returns null and isCurrent
    // rejects every context.
    private var currentSessionEpoch: SessionEpoch? = null

    var surfaceState: AppearanceSurfaceState = AppearanceSurfaceState.UNKNOWN
        private set

    var appearanceState: AppearanceLifecycleState = AppearanceLifecycleState.NO_APPEARANCE
        private set

    // Zero means no appearance has started in this session. The value is raised by new
    // appearances, reobservations and visual replacements, and reset to 0 for a new session.
    // Contexts copy this value, so each increment makes every outstanding context stale.
    var appearanceGeneration: Long = 0
        private set

    var economicSignature: String? = null
        private set

    var contextHint: String? = null
        private set

    fun bindSession(sessionEpoch: SessionEpoch) {
        // Binding the same epoch again does nothing, so repeated calls neither wipe state nor emit
        // a second session reset.
        if (currentSessionEpoch == sessionEpoch) return
        currentSessionEpoch = sessionEpoch
        pendingAbsence = null
        // The epoch is written into the reset event's publicationState. For example, an epoch
        // whose value is 7 produces "SESSION_EPOCH_7".
        resetForNewSession(publicationState = "SESSION_EPOCH_${sessionEpoch.value}")
    }

    fun invalidateSession(sessionEpoch: SessionEpoch) {
        // Only the bound epoch can be invalidated. The lifecycle fields are left unchanged and no
        // event is emitted; currentContext returns null until the next bindSession.
        if (currentSessionEpoch != sessionEpoch) return
        currentSessionEpoch = null
        pendingAbsence = null
    }

    fun currentContext(evaluationToken: EvaluationToken? = null): AppearanceLifecycleContext? =
        currentSessionEpoch?.let { epoch ->
            AppearanceLifecycleContext(
                sessionEpoch = epoch,
                appearanceGeneration = appearanceGeneration,
                evaluationToken = evaluationToken
            )
        }

    fun requestAbsence(
        context: AppearanceLifecycleContext,
        reason: String
    ): Boolean {
        // Refused for a stale context, before any appearance exists, or after absence is already
        // confirmed. It is accepted from ACTIVE, CANDIDATE, INDETERMINATE or ABSENCE_PENDING, and
        // a second request replaces the stored pending context.
        if (!isCurrent(context) || appearanceGeneration == 0L ||
            appearanceState == AppearanceLifecycleState.ABSENT_CONFIRMED ||
            appearanceState == AppearanceLifecycleState.NO_APPEARANCE
        ) return false
        pendingAbsence = context
        // Sets ABSENCE_PENDING and emits APPEARANCE_ABSENCE_PENDING. The absence stays provisional
        // until confirmAbsence succeeds with the same context.
        observePresence(
            result = AppearanceLifeResult.AUSENTE,
            reason = reason,
            confirmedAbsence = false,
            evaluationId = context.evaluationToken?.evaluationId
        )
        return true
    }

    fun cancelPendingAbsence(context: AppearanceLifecycleContext): Boolean {
        // Requires the exact context that made the request. It also fails if the generation has
        // moved on since the request.
        if (pendingAbsence != context || !isCurrent(context)) return false
        pendingAbsence = null
        // Only ABSENCE_PENDING reverts to ACTIVE. If observePresence has meanwhile moved the state
        // elsewhere, for example to INDETERMINATE, that state is kept, but the pending request is
        // still cleared. No event is emitted either way.
        if (appearanceState == AppearanceLifecycleState.ABSENCE_PENDING) {
            appearanceState = AppearanceLifecycleState.ACTIVE
        }
        return true
    }

    fun confirmAbsence(
        context: AppearanceLifecycleContext,
        reason: String
    ): Boolean {
        // A mismatched or stale context only emits STALE_APPEARANCE_ABSENCE_IGNORED and leaves all
        // state as it was. For example, a context taken at generation 2 fails after
        // beginNewVisualAppearance raises the generation to 3.
        if (pendingAbsence != context || !isCurrent(context)) {
            emitEvent(
                name = "STALE_APPEARANCE_ABSENCE_IGNORED",
                evaluationId = context.evaluationToken?.evaluationId,
                signature = economicSignature,
                reason = reason
            )
            return false
        }
        pendingAbsence = null
        observePresence(
            result = AppearanceLifeResult.AUSENTE,
            reason = reason,
            confirmedAbsence = true,
            evaluationId = context.evaluationToken?.evaluationId
        )
        return true
    }

    // Only epoch and generation are compared; the context's evaluationToken plays no part in this
    // check.
    private fun isCurrent(context: AppearanceLifecycleContext): Boolean =
        currentSessionEpoch == context.sessionEpoch &&
            appearanceGeneration == context.appearanceGeneration

    fun observeSurface(
        surface: DidiSurface,
        evaluationId: Long? = null,
        frameSequence: Long? = null,
        imageTimestampNs: Long? = null,
        elapsedRealtimeMs: Long? = null,
        contextHint: String? = null,
        overlayGeneration: Long? = null,
        publicationState: String? = null
    ) {
        val nextSurfaceState = when (surface) {
            DidiSurface.CENTRO_LIST -> AppearanceSurfaceState.CENTRO_LISTA
            DidiSurface.OTHER -> AppearanceSurfaceState.PROCESSABLE
            DidiSurface.UNKNOWN -> AppearanceSurfaceState.UNKNOWN
        }
        // Compared before the assignment, so the transition event fires only on a real change.
        // After a reset, an UNKNOWN observation is not a transition, but the first OTHER
        // observation is.
        val surfaceChanged = surfaceState != nextSurfaceState
        surfaceState = nextSurfaceState
        // Overwritten on every call, including with null, so the events below and all later events
        // carry this hint.
        this.contextHint = contextHint

        // SURFACE_STATE_OBSERVED is emitted on every call; SURFACE_TRANSITION_OBSERVED follows
        // only when the state changed.
        emitEvent(
            name = "SURFACE_STATE_OBSERVED",
            evaluationId = evaluationId,
            frameSequence = frameSequence,
            imageTimestampNs = imageTimestampNs,
            elapsedRealtimeMs = elapsedRealtimeMs,
            overlayGeneration = overlayGeneration,
            publicationState = publicationState
        )

        if (surfaceChanged) {
            emitEvent(
                name = "SURFACE_TRANSITION_OBSERVED",
                evaluationId = evaluationId,
                frameSequence = frameSequence,
                imageTimestampNs = imageTimestampNs,
                elapsedRealtimeMs = elapsedRealtimeMs,
                overlayGeneration = overlayGeneration,
                publicationState = publicationState
            )
        }
    }

    fun observeEconomicSignature(
        signature: String,
        evaluationId: Long? = null,
        frameSequence: Long? = null,
        imageTimestampNs: Long? = null,
        elapsedRealtimeMs: Long? = null,
        overlayGeneration: Long? = null,
        publicationState: String? = null
    ) {
        // While the list surface is shown, signatures are dropped entirely: nothing is stored,
        // nothing is emitted and the lifecycle is unchanged.
        if (surfaceState == AppearanceSurfaceState.CENTRO_LISTA) return

        economicSignature = signature
        emitEvent(
            name = "ECONOMIC_SIGNATURE_OBSERVED",
            evaluationId = evaluationId,
            frameSequence = frameSequence,
            imageTimestampNs = imageTimestampNs,
            elapsedRealtimeMs = elapsedRealtimeMs,
            signature = signature,
            overlayGeneration = overlayGeneration,
            publicationState = publicationState
        )

        // A signature starts a new appearance when none has begun this session or the last one was
        // confirmed absent. Trace: generation 0 emits CANDIDATE at generation 0, then ACTIVE at
        // generation 1. From ABSENT_CONFIRMED at generation 2, it emits CANDIDATE at 2, then
        // REAPPEARANCE and ACTIVE at 3.
        if (appearanceGeneration == 0L ||
            appearanceState == AppearanceLifecycleState.ABSENT_CONFIRMED
        ) {
            // Must be computed before appearanceState is overwritten, since the check reads the
            // old state.
            val reappeared = appearanceGeneration > 0L &&
                appearanceState == AppearanceLifecycleState.ABSENT_CONFIRMED
            // CANDIDATE lasts only long enough for its own event, which therefore reports the old
            // generation.
            appearanceState = AppearanceLifecycleState.CANDIDATE
            emitEvent("APPEARANCE_CANDIDATE", evaluationId, frameSequence, imageTimestampNs, elapsedRealtimeMs, signature, overlayGeneration, publicationState)
            appearanceGeneration += 1
            appearanceState = AppearanceLifecycleState.ACTIVE
            if (reappeared) {
                emitEvent("APPEARANCE_REAPPEARANCE", evaluationId, frameSequence, imageTimestampNs, elapsedRealtimeMs, signature, overlayGeneration, publicationState, "ABSENT_CONFIRMED")
            }
            emitEvent("APPEARANCE_ACTIVE", evaluationId, frameSequence, imageTimestampNs, elapsedRealtimeMs, signature, overlayGeneration, publicationState)
        } else {
            // Otherwise the same appearance continues, even if the signature text changed, and the
            // generation is not raised. pendingAbsence is not cleared here, so a later
            // confirmAbsence with the pending context can still succeed.
            if (appearanceState == AppearanceLifecycleState.INDETERMINATE ||
                appearanceState == AppearanceLifecycleState.ABSENCE_PENDING
            ) {
                appearanceState = AppearanceLifecycleState.ACTIVE
            }
            emitEvent("APPEARANCE_PRESENT", evaluationId, frameSequence, imageTimestampNs, elapsedRealtimeMs, signature, overlayGeneration, publicationState)
        }
    }

    fun beginNewAnalyzableOffer(
        evaluationId: Long? = null,
        frameSequence: Long? = null,
        imageTimestampNs: Long? = null,
        elapsedRealtimeMs: Long? = null,
        overlayGeneration: Long? = null,
        publicationState: String? = null,
        reason: String = "DIDI_ANALYZABLE_REOBSERVED"
    ) {
        // Apart from the list surface, this always raises the generation, even from NO_APPEARANCE
        // or ABSENT_CONFIRMED, unlike beginNewVisualAppearance. The event reports the stored
        // signature.
        if (surfaceState == AppearanceSurfaceState.CENTRO_LISTA) return
        pendingAbsence = null
        appearanceGeneration += 1
        appearanceState = AppearanceLifecycleState.ACTIVE
        emitEvent(
            name = "APPEARANCE_REOBSERVED",
            evaluationId = evaluationId,
            frameSequence = frameSequence,
            imageTimestampNs = imageTimestampNs,
            elapsedRealtimeMs = elapsedRealtimeMs,
            signature = economicSignature,
            overlayGeneration = overlayGeneration,
            publicationState = publicationState,
            reason = reason
        )
    }

    fun beginNewVisualAppearance(
        evaluationId: Long? = null,
        frameSequence: Long? = null,
        imageTimestampNs: Long? = null,
        elapsedRealtimeMs: Long? = null,
        overlayGeneration: Long? = null,
        publicationState: String? = null,
        reason: String = "UBER_VISUAL_REPLACEMENT"
    ): Boolean {
        // Only a live appearance can be replaced. False tells the caller that nothing changed. On
        // success the bump makes any pending-absence context stale.
        if (surfaceState == AppearanceSurfaceState.CENTRO_LISTA ||
            appearanceGeneration == 0L ||
            appearanceState == AppearanceLifecycleState.ABSENT_CONFIRMED ||
            appearanceState == AppearanceLifecycleState.NO_APPEARANCE
        ) return false

        pendingAbsence = null
        appearanceGeneration += 1
        appearanceState = AppearanceLifecycleState.ACTIVE
        emitEvent(
            name = "APPEARANCE_VISUAL_REPLACEMENT",
            evaluationId = evaluationId,
            frameSequence = frameSequence,
            imageTimestampNs = imageTimestampNs,
            elapsedRealtimeMs = elapsedRealtimeMs,
            signature = economicSignature,
            overlayGeneration = overlayGeneration,
            publicationState = publicationState,
            reason = reason
        )
        return true
    }

    fun observePresence(
        result: AppearanceLifeResult,
        reason: String,
        confirmedAbsence: Boolean = false,
        evaluationId: Long? = null,
        frameSequence: Long? = null,
        imageTimestampNs: Long? = null,
        elapsedRealtimeMs: Long? = null,
        overlayGeneration: Long? = null,
        publicationState: String? = null
    ) {
        // Neither session nor context is checked here; callers that need staleness protection go
        // through requestAbsence and confirmAbsence.
        when (result) {
            AppearanceLifeResult.PRESENTE -> {
                pendingAbsence = null
                // At generation 0, presence only marks CANDIDATE and does not raise the
                // generation. An appearance is started only by observeEconomicSignature or
                // beginNewAnalyzableOffer.
                if (appearanceGeneration == 0L) {
                    appearanceState = AppearanceLifecycleState.CANDIDATE
                } else if (appearanceState != AppearanceLifecycleState.ACTIVE) {
                    appearanceState = AppearanceLifecycleState.ACTIVE
                }
                emitEvent(
                    name = "APPEARANCE_PRESENT",
                    evaluationId = evaluationId,
                    frameSequence = frameSequence,
                    imageTimestampNs = imageTimestampNs,
                    elapsedRealtimeMs = elapsedRealtimeMs,
                    signature = economicSignature,
                    overlayGeneration = overlayGeneration,
                    publicationState = publicationState,
                    reason = reason,
                    lifeResult = result
                )
            }
            AppearanceLifeResult.AUSENTE -> {
                if (confirmedAbsence) {
                    pendingAbsence = null
                    appearanceState = AppearanceLifecycleState.ABSENT_CONFIRMED
                    emitEvent("APPEARANCE_ABSENT_CONFIRMED", evaluationId, frameSequence, imageTimestampNs, elapsedRealtimeMs, economicSignature, overlayGeneration, publicationState, reason, result)
                } else {
                    // pendingAbsence is not set here. A direct call therefore leaves nothing for
                    // confirmAbsence to match; only requestAbsence arms it.
                    appearanceState = AppearanceLifecycleState.ABSENCE_PENDING
                    emitEvent("APPEARANCE_ABSENCE_PENDING", evaluationId, frameSequence, imageTimestampNs, elapsedRealtimeMs, economicSignature, overlayGeneration, publicationState, reason, result)
                }
            }
            AppearanceLifeResult.INDETERMINADO -> {
                // The pending request is kept, so a confirmAbsence with that context can still
                // succeed from INDETERMINATE.
                appearanceState = AppearanceLifecycleState.INDETERMINATE
                emitEvent("APPEARANCE_INDETERMINATE", evaluationId, frameSequence, imageTimestampNs, elapsedRealtimeMs, economicSignature, overlayGeneration, publicationState, reason, result)
            }
        }
    }

    // currentSessionEpoch is untouched. Returning the generation to 0 makes contexts taken at a
    // higher generation stale. Resetting the surface to UNKNOWN makes the next OTHER or
    // CENTRO_LIST observation a transition.
    fun resetForNewSession(
        elapsedRealtimeMs: Long? = null,
        overlayGeneration: Long? = null,
        publicationState: String? = null
    ) {
        pendingAbsence = null
        surfaceState = AppearanceSurfaceState.UNKNOWN
        appearanceState = AppearanceLifecycleState.NO_APPEARANCE
        appearanceGeneration = 0
        economicSignature = null
        contextHint = null

        emitEvent(
            name = "APPEARANCE_SESSION_RESET",
            elapsedRealtimeMs = elapsedRealtimeMs,
            overlayGeneration = overlayGeneration,
            publicationState = publicationState
        )
    }

    // Each event carries the sessionId and the surface, hint, lifecycle state and generation as
    // they stand at this call. A null signature falls back to the stored one.
    private fun emitEvent(
        name: String,
        evaluationId: Long? = null,
        frameSequence: Long? = null,
        imageTimestampNs: Long? = null,
        elapsedRealtimeMs: Long? = null,
        signature: String? = null,
        overlayGeneration: Long? = null,
        publicationState: String? = null,
        reason: String? = null,
        lifeResult: AppearanceLifeResult? = null
    ) {
        emit(
            AppearanceTelemetryEvent(
                name = name,
                sessionId = sessionId,
                evaluationId = evaluationId,
                frameSequence = frameSequence,
                imageTimestampNs = imageTimestampNs,
                elapsedRealtimeMs = elapsedRealtimeMs,
                surfaceState = surfaceState,
                contextHint = contextHint,
                appearanceState = appearanceState,
                appearanceGeneration = appearanceGeneration,
                economicSignature = signature ?: economicSignature,
                lifeResult = lifeResult,
                reason = reason,
                overlayGeneration = overlayGeneration,
                publicationState = publicationState
            )
        )
    }
}
