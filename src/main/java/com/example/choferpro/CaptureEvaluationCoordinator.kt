/*
 * Runs one capture evaluation at a time per session as a state machine, with every public method
 * synchronized on the instance. requestCapture either starts a fresh token, which becomes both the
 * active token and the pipeline owner, or folds the request into a single pending flag while an
 * owner exists or a published overlay is live. Token-checked calls then move the pipeline through
 * clean-input wait, surface detection, publishing and an optional audit wait, and reject tokens
 * that are no longer active. The ending paths release the owner and call startPendingIfNeeded, so
 * a coalesced request can begin as soon as the previous one closes. The overlay generation and the
 * terminal, cancelled and invalidated id sets let late callbacks and timers find out whether their
 * evaluation still counts.
 */
package com.example.choferpro

internal class CaptureEvaluationCoordinator(
    val sessionId: String,
    private var auditEnabled: Boolean,
    private val onPipelineOwnerLifecycle: ((String, String) -> Unit)? = null,
    private val onOverlayGenerationInvalidated: ((String) -> Unit)? = null
) {
    /**
     * Pre-incremented in startFresh, so the first evaluation id is 1 and ids are unique within
     * this instance.
     */
    private var nextEvaluationId = 0L
    private var activeToken: EvaluationToken? = null
    /**
     * Separate from activeToken because published() without audit releases the owner while the
     * evaluation stays active, and ownership gates requestCapture and the ending paths.
     */
    private var pipelineOwner: EvaluationToken? = null
    private var pipelineOwnerSinceNanos: Long? = null
    /**
     * Holds the evaluationId of the token that last published; null means no published overlay is
     * considered live.
     */
    var overlayGeneration: Long? = null
        private set
    private var lifecycleState: EvaluationLifecycleState? = null
    private var currentSessionEpoch: SessionEpoch? = null
    /**
     * A single flag, so any number of blocked requests collapse into one later start.
     */
    var capturePending = false
        private set
    private var cleanFrameReceiverArmed = false
    private var centroListActive = false
    private var centroDetailActive = false
    private var centroEntryEvidenceStored = false
    private val captureIdsByEvaluation = mutableMapOf<Long, MutableSet<String>>()
    /**
     * Nothing here removes ids from these three sets, so lifecycle() can still classify old tokens
     * after they stop being active.
     */
    private val terminalEvaluationIds = mutableSetOf<Long>()
    private val cancelledEvaluationIds = mutableSetOf<Long>()
    private val invalidatedEvaluationIds = mutableSetOf<Long>()

    var state = EvaluationPipelineState.IDLE
        private set

    var visualState = OverlayVisualState.COMPOSED_HIDDEN
        private set

    @Synchronized
    fun updateSessionEpoch(epoch: SessionEpoch) {
        // Moving to a new epoch first invalidates the old one; that call passes
        // invalidateSession's guard because it receives the still-current epoch.
        if (currentSessionEpoch != null && currentSessionEpoch != epoch) {
            invalidateSession(requireNotNull(currentSessionEpoch))
        }
        currentSessionEpoch = epoch
    }

    @Synchronized
    fun lifecycle(token: EvaluationToken): EvaluationLifecycleState? = when {
        token.sessionEpoch != null && token.sessionEpoch != currentSessionEpoch ->
            EvaluationLifecycleState.SESSION_INVALIDATED
        activeToken == token -> lifecycleState
        token.evaluationId in terminalEvaluationIds -> EvaluationLifecycleState.TERMINAL
        token.evaluationId in cancelledEvaluationIds -> EvaluationLifecycleState.CANCELLED
        token.evaluationId in invalidatedEvaluationIds -> EvaluationLifecycleState.SESSION_INVALIDATED
        else -> null
    }

    @Synchronized
    fun associateCapture(token: EvaluationToken, captureId: String): Boolean {
        // Only the active token can register capture ids, and blank ids are refused.
        if (!isCallbackValid(token) || captureId.isBlank()) return false
        captureIdsByEvaluation.getOrPut(token.evaluationId) { mutableSetOf() }.add(captureId)
        return true
    }

    @Synchronized
    fun isCallbackValid(token: EvaluationToken, captureId: String? = null): Boolean {
        if (!isActive(token)) return false
        if (captureId != null) {
            // With a captureId, only ids registered through associateCapture for this evaluation
            // pass; cancelAll and invalidateSession drop that registry.
            return captureId in captureIdsByEvaluation[token.evaluationId].orEmpty()
        }
        return true
    }

    @Synchronized
    fun updateAuditEnabled(enabled: Boolean) {
        auditEnabled = enabled
    }

    @Synchronized
    fun cancelAll() {
        val previous = activeToken
        releasePipelineOwner("cancelAll")
        if (capturePending) {
            capturePending = false
            onPipelineOwnerLifecycle?.invoke("CAPTURE_PENDING_CLEARED", "reason=cancelAll")
        }
        activeToken = null
        // lifecycleState becomes CANCELLED only when an evaluation was active; otherwise it keeps
        // its previous value.
        previous?.let {
            lifecycleState = EvaluationLifecycleState.CANCELLED
            cancelledEvaluationIds += it.evaluationId
            captureIdsByEvaluation.remove(it.evaluationId)
        }
        invalidateOverlayGeneration("cancelAll")
        cleanFrameReceiverArmed = false
        centroListActive = false
        centroDetailActive = false
        centroEntryEvidenceStored = false
        state = EvaluationPipelineState.IDLE
        visualState = OverlayVisualState.REQUESTED_HIDDEN
    }

    @Synchronized
    fun invalidateSession(epoch: SessionEpoch) {
        // A stale epoch is ignored; when no epoch is set yet, any epoch is accepted.
        if (currentSessionEpoch != null && currentSessionEpoch != epoch) return
        val previous = activeToken
        activeToken = null
        releasePipelineOwner("sessionInvalidated")
        capturePending = false
        cleanFrameReceiverArmed = false
        // Set to null when nothing was active. Unlike cancelAll, this path leaves visualState,
        // capturePending's callback and the centro flags untouched.
        lifecycleState = previous?.let { EvaluationLifecycleState.SESSION_INVALIDATED }
        previous?.let {
            invalidatedEvaluationIds += it.evaluationId
            captureIdsByEvaluation.remove(it.evaluationId)
        }
        state = EvaluationPipelineState.IDLE
        invalidateOverlayGeneration("sessionInvalidated")
    }

    @Synchronized
    fun requestCapture(replacePublishedOverlay: Boolean = false): CaptureRequest {
        val owner = pipelineOwner
        if (owner != null) {
            // The callback fires only when the flag flips from false to true, not for each
            // coalesced request.
            if (!capturePending) {
                capturePending = true
                val ownerId = owner.evaluationId
                onPipelineOwnerLifecycle?.invoke(
                    "CAPTURE_PENDING_SET",
                    "reason=PIPELINE_OWNER_ACTIVE ownerEvaluationId=$ownerId overlayGeneration=${overlayGeneration ?: -1L}"
                )
            }
            return CaptureRequest.Coalesced
        }
        val publishedOverlayActive = overlayGeneration != null
        if (publishedOverlayActive && !replacePublishedOverlay) {
            if (!capturePending) {
                capturePending = true
                onPipelineOwnerLifecycle?.invoke(
                    "CAPTURE_PENDING_SET",
                    "reason=PUBLISHED_OVERLAY_ACTIVE ownerEvaluationId=-1 overlayGeneration=${overlayGeneration ?: -1L}"
                )
            }
            return CaptureRequest.Coalesced
        }
        return CaptureRequest.Started(startFresh())
    }

    @Synchronized fun isActive(token: EvaluationToken): Boolean = activeToken == token

    @Synchronized
    fun markCleanFrameReceiverArmed(token: EvaluationToken): Boolean {
        // Arming needs the token to be both active and the current owner.
        if (!isActive(token) || pipelineOwner != token) return false
        cleanFrameReceiverArmed = true
        return true
    }

    @Synchronized
    fun requestHidden(token: EvaluationToken): CleanInputAction {
        if (!isActive(token) || !cleanFrameReceiverArmed) return CleanInputAction.REJECTED
        // Only COMPOSED_HIDDEN counts as already hidden; REQUESTED_HIDDEN, AMBIGUOUS and the
        // visible states all ask for a hide.
        val action = when (visualState) {
            OverlayVisualState.COMPOSED_HIDDEN -> CleanInputAction.ALREADY_HIDDEN
            else -> CleanInputAction.HIDE_REQUIRED
        }
        state = EvaluationPipelineState.WAITING_CLEAN_INPUT
        if (action == CleanInputAction.HIDE_REQUIRED) {
            visualState = OverlayVisualState.REQUESTED_HIDDEN
        }
        return action
    }

    @Synchronized
    fun observeOverlay(token: EvaluationToken, observation: OwnOverlayState): Boolean {
        if (!isActive(token)) return false
        val observedVisible = when (observation) {
            OwnOverlayState.PRESENT -> true
            OwnOverlayState.ABSENT -> false
            // Returns early so the shared assignment below is skipped.
            OwnOverlayState.AMBIGUOUS -> {
                visualState = OverlayVisualState.AMBIGUOUS
                return true
            }
        }
        visualState = if (observedVisible) {
            OverlayVisualState.COMPOSED_VISIBLE
        } else {
            OverlayVisualState.COMPOSED_HIDDEN
        }
        return true
    }

    @Synchronized
    fun technicalOverlayRestoredVisible(generation: Long): Boolean {
        // Accepts only the generation that is currently published, so a restore for an older
        // overlay changes nothing.
        if (overlayGeneration != generation) return false
        visualState = OverlayVisualState.REQUESTED_VISIBLE
        return true
    }

    @Synchronized
    fun cleanInputConfirmed(token: EvaluationToken): Boolean =
        transition(token, EvaluationPipelineState.DETECTING_SURFACE).also { if (it) cleanFrameReceiverArmed = false }

    @Synchronized
    fun surfaceResult(token: EvaluationToken, surface: DidiSurface): Boolean {
        if (!isActive(token)) return false
        // CENTRO_LIST also drops the published overlay generation. Example: CENTRO_LIST then OTHER
        // sets the detail flag; a second OTHER leaves it set because list is already false.
        // UNKNOWN keeps the list state.
        when (surface) {
            DidiSurface.CENTRO_LIST -> {
                centroListActive = true
                centroDetailActive = false
                state = EvaluationPipelineState.CENTRO_LIST
                invalidateOverlayGeneration("surfaceResult:CENTRO_LIST")
            }
            DidiSurface.OTHER -> {
                if (centroListActive) centroDetailActive = true
                centroListActive = false
                centroEntryEvidenceStored = false
                state = EvaluationPipelineState.PROCESSING_OFFER
            }
            DidiSurface.UNKNOWN -> state = if (centroListActive) EvaluationPipelineState.CENTRO_LIST else EvaluationPipelineState.IDLE
        }
        return true
    }

    @Synchronized fun isCentroDetailActive(): Boolean = centroDetailActive

    @Synchronized
    fun clearCentroDetailContext() {
        centroDetailActive = false
        centroListActive = false
        centroEntryEvidenceStored = false
    }

    @Synchronized
    fun clearCentroDetailAfterNormalOffer(token: EvaluationToken): Boolean {
        if (!isActive(token) || !centroDetailActive) return false
        clearCentroDetailContext()
        return true
    }

    @Synchronized
    fun shouldStoreCentroEntryInput(token: EvaluationToken): Boolean {
        // True at most once per list entry; the flag is reset only by an OTHER surface,
        // clearCentroDetailContext or cancelAll, not by another CENTRO_LIST.
        if (!auditEnabled || !isActive(token) || state != EvaluationPipelineState.CENTRO_LIST) return false
        if (centroEntryEvidenceStored) return false
        centroEntryEvidenceStored = true
        return true
    }

    @Synchronized
    fun beginPublishing(token: EvaluationToken): Boolean =
        transition(token, EvaluationPipelineState.PUBLISHING)

    @Synchronized
    fun published(token: EvaluationToken): Boolean {
        if (!isActive(token)) return false
        // The generation takes the evaluation id, which timerMayHide later compares against.
        overlayGeneration = token.evaluationId
        visualState = OverlayVisualState.REQUESTED_VISIBLE
        state = if (auditEnabled) EvaluationPipelineState.WAITING_AUDIT_OUTPUT else EvaluationPipelineState.IDLE
        // Without audit the owner is released here, but no pending capture is started; a later
        // call that runs startPendingIfNeeded does that.
        if (!auditEnabled) releasePipelineOwner("PUBLISHED_WITHOUT_AUDIT")
        return true
    }

    @Synchronized
    fun shouldWaitForAuditOutput(token: EvaluationToken): Boolean =
        auditEnabled &&
            isActive(token) &&
            overlayGeneration == token.evaluationId &&
            state == EvaluationPipelineState.WAITING_AUDIT_OUTPUT

    @Synchronized
    fun auditOutputFinished(token: EvaluationToken): CaptureRequest.Started? {
        if (pipelineOwner != token) return null
        // Ownership is required, but state is reset only if the token is still active.
        if (isActive(token)) state = EvaluationPipelineState.IDLE
        releasePipelineOwner("AUDIT_OUTPUT_FINISHED")
        cleanFrameReceiverArmed = false
        return startPendingIfNeeded()
    }

    @Synchronized
    fun timerMayHide(token: EvaluationToken): Boolean = overlayGeneration == token.evaluationId

    @Synchronized
    fun invalidatePublishedOverlayForTransition(reason: String): Boolean {
        if (overlayGeneration == null) return false
        // The invalidation callback reports visualState before it is set to COMPOSED_HIDDEN on the
        // next line.
        invalidateOverlayGeneration("surfaceTransition:$reason")
        visualState = OverlayVisualState.COMPOSED_HIDDEN
        return true
    }

    @Synchronized
    fun publicationTimerExpired(token: EvaluationToken): CaptureRequest.Started? =
        closePublishedLease(token, "publicationTimerExpired")

    @Synchronized
    fun sourceAbsenceClosed(token: EvaluationToken): CaptureRequest.Started? =
        closePublishedLease(token, "sourceAbsenceClosed")

    @Synchronized
    private fun closePublishedLease(token: EvaluationToken, reason: String): CaptureRequest.Started? {
        if (!timerMayHide(token)) return null
        // A newer evaluation is active: only the visual state is marked hidden, while the
        // generation and the newer evaluation stay as they are.
        if (activeToken != null && activeToken != token) {
            visualState = OverlayVisualState.COMPOSED_HIDDEN
            return null
        }
        lifecycleState = EvaluationLifecycleState.TERMINAL
        terminalEvaluationIds += token.evaluationId
        activeToken = null
        invalidateOverlayGeneration(reason)
        if (pipelineOwner == token) releasePipelineOwner(reason.uppercase())
        cleanFrameReceiverArmed = false
        state = EvaluationPipelineState.IDLE
        visualState = OverlayVisualState.COMPOSED_HIDDEN
        // The generation is now null, so a pending capture always starts here.
        return startPendingIfNeeded()
    }

    @Synchronized
    fun abortCleanWait(token: EvaluationToken): CaptureRequest.Started? {
        if (pipelineOwner != token) return null
        // When an overlay is already published its generation is kept, so timerMayHide can still
        // match that overlay's token.
        val hadPublishedOverlay = overlayGeneration != null
        activeToken = null
        lifecycleState = EvaluationLifecycleState.CANCELLED
        cancelledEvaluationIds += token.evaluationId
        if (!hadPublishedOverlay) {
            invalidateOverlayGeneration("abortCleanWait:no_publication")
        }
        cleanFrameReceiverArmed = false
        state = EvaluationPipelineState.IDLE
        // An already published overlay keeps its current visual state.
        if (!hadPublishedOverlay) {
            visualState = OverlayVisualState.REQUESTED_HIDDEN
        }
        releasePipelineOwner("ABORT_CLEAN_WAIT")
        onPipelineOwnerLifecycle?.invoke(
            "EVALUATION_LIFECYCLE_END",
            "evaluationId=${token.evaluationId} reason=ABORT_CLEAN_WAIT"
        )
        return startPendingIfNeeded()
    }

    @Synchronized
    fun finish(token: EvaluationToken): CaptureRequest.Started? {
        if (pipelineOwner != token) return null
        if (isActive(token)) {
            activeToken = null
            lifecycleState = EvaluationLifecycleState.TERMINAL
            terminalEvaluationIds += token.evaluationId
            // A CENTRO_LIST state survives finishing so the next evaluation still sees the list
            // context.
            if (state != EvaluationPipelineState.CENTRO_LIST) state = EvaluationPipelineState.IDLE
        }
        cleanFrameReceiverArmed = false
        releasePipelineOwner("FINISH")
        onPipelineOwnerLifecycle?.invoke(
            "EVALUATION_LIFECYCLE_END",
            "evaluationId=${token.evaluationId} reason=FINISH"
        )
        return startPendingIfNeeded()
    }

    /**
     * Checks only that the token is active, not the current state, so steps may arrive in any
     * order.
     */
    private fun transition(token: EvaluationToken, newState: EvaluationPipelineState): Boolean {
        if (!isActive(token)) return false
        state = newState
        return true
    }

    private fun invalidateOverlayGeneration(origin: String) {
        // Returns without a callback when nothing is published.
        val previous = overlayGeneration ?: return
        val active = activeToken?.evaluationId ?: -1L
        overlayGeneration = null
        onOverlayGenerationInvalidated?.invoke(
            "origin=$origin previousGeneration=$previous activeEvaluationId=$active publicationLogicalValid=true visualState=$visualState"
        )
    }

    private fun startFresh(): EvaluationToken =
        EvaluationToken(sessionId, ++nextEvaluationId, currentSessionEpoch).also {
            activeToken = it
            pipelineOwner = it
            lifecycleState = EvaluationLifecycleState.ACTIVE
            captureIdsByEvaluation[it.evaluationId] = mutableSetOf()
            pipelineOwnerSinceNanos = System.nanoTime()
            cleanFrameReceiverArmed = false
            state = EvaluationPipelineState.WAITING_CLEAN_INPUT
            onPipelineOwnerLifecycle?.invoke(
                "CAPTURE_OWNER_ACQUIRED",
                "evaluationId=${it.evaluationId} state=$state"
            )
        }

    private fun startPendingIfNeeded(): CaptureRequest.Started? {
        // Example: pending with generation 7 and visualState REQUESTED_VISIBLE returns null and
        // keeps the flag; with a null generation the pending capture starts.
        return if (capturePending && (overlayGeneration == null || visualState == OverlayVisualState.COMPOSED_HIDDEN)) {
            capturePending = false
            onPipelineOwnerLifecycle?.invoke("CAPTURE_PENDING_CLEARED", "reason=START_PENDING")
            CaptureRequest.Started(startFresh())
        } else null
    }

    private fun releasePipelineOwner(reason: String) {
        // Returns early when there is no owner, so repeated releases fire no callback.
        val owner = pipelineOwner ?: return
        pipelineOwner = null
        pipelineOwnerSinceNanos = null
        onPipelineOwnerLifecycle?.invoke(
            "CAPTURE_OWNER_RELEASED",
            "evaluationId=${owner.evaluationId} reason=$reason"
        )
    }

    @Synchronized
    fun gateSnapshot(): CaptureGateSnapshot = CaptureGateSnapshot(
        state = state,
        activeEvaluationId = activeToken?.evaluationId,
        pipelineOwnerEvaluationId = pipelineOwner?.evaluationId,
        capturePending = capturePending,
        overlayGeneration = overlayGeneration,
        ownerAgeMs = pipelineOwnerSinceNanos?.let {
            ((System.nanoTime() - it).coerceAtLeast(0L)) / 1_000_000L
        },
        lifecycle = lifecycleState,
        sessionEpoch = activeToken?.sessionEpoch,
        captureIds = activeToken?.let { captureIdsByEvaluation[it.evaluationId].orEmpty().toSet() }.orEmpty()
    )
}
