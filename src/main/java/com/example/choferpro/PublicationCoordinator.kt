/*
 * Decides whether an offer appearance should be published within the current session, and
 * remembers what was last published. evaluate checks a request against the active epoch and the
 * stored live and previously published appearance, then returns either a skip reason or a commit.
 * State changes only when that commit is passed to consume while its epoch is still active, so
 * callers must run evaluate and then consume. Every method is synchronized on the instance, so
 * reads and writes of the shared fields do not interleave across threads. beginSession resets all
 * the fields, while invalidateSession and clearLivePublication clear only the live ones.
 */
package com.example.choferpro

class PublicationCoordinator {

    /**
     * Null means no session, so evaluate returns STALE_SESSION for every request, because a
     * request's epoch is non-null.
     */
    private var activeEpoch: SessionEpoch? = null
    private var liveSignature: String? = null
    private var liveGeneration: Long? = null
    private var previousPublishedSignature: String? = null
    private var previousPublishedGeneration: Long? = null
    private var liveOwner: PublicationOwner? = null
    private var previousPublishedOwner: PublicationOwner? = null

    @Synchronized
    fun beginSession(epoch: SessionEpoch) {
        activeEpoch = epoch
        liveSignature = null
        liveGeneration = null
        previousPublishedSignature = null
        previousPublishedGeneration = null
        liveOwner = null
        previousPublishedOwner = null
    }

    @Synchronized
    fun invalidateSession(epoch: SessionEpoch? = activeEpoch) {
        if (epoch != null && activeEpoch != epoch) return
        activeEpoch = null
        liveSignature = null
        liveGeneration = null
        liveOwner = null
    }

    @Synchronized
    fun evaluate(request: PublicationRequest): PublicationDecision {
        if (activeEpoch != request.sessionEpoch) {
            return PublicationDecision(
                reason = PublicationDecisionReason.STALE_SESSION,
            )
        }
        if (!request.publishable) {
            return PublicationDecision(
                reason = PublicationDecisionReason.NON_PUBLISHABLE,
            )
        }
        // A generation must be positive and the signature non-blank, so generation 0 or a
        // signature of only spaces is rejected.
        if (
            request.appearanceGeneration <= 0L ||
            request.economicSignature.isBlank()
        ) {
            return PublicationDecision(
                reason = PublicationDecisionReason.INVALID_APPEARANCE,
            )
        }
        // The same-appearance check against the live slot is delegated to
        // OfferAppearanceDedupPolicy.
        if (
            OfferAppearanceDedupPolicy.blocksSameAppearance(
                currentSignature = request.economicSignature,
                currentGeneration = request.appearanceGeneration,
                liveSignature = liveSignature,
                liveGeneration = liveGeneration,
            )
        ) {
            return PublicationDecision(
                reason = PublicationDecisionReason.SUPPRESSED_DUPLICATE,
            )
        }
        // This is true when the same owner already has this generation, either live or as the last
        // published appearance. For example, after consume of UBER generation 5 and then
        // clearLivePublication, an UBER request for generation 5 still matches through the
        // previous slot.
        val samePublishedLiveAppearance =
            (
                liveOwner == request.owner &&
                    liveGeneration == request.appearanceGeneration
                ) ||
                (
                    previousPublishedOwner == request.owner &&
                        previousPublishedGeneration == request.appearanceGeneration
                )

        // Requests allow a refresh by default, so this suppression applies only when a caller sets
        // allowSameAppearanceRefresh to false.
        if (
            !request.allowSameAppearanceRefresh &&
            samePublishedLiveAppearance
        ) {
            return PublicationDecision(
                reason = PublicationDecisionReason.SUPPRESSED_DUPLICATE,
            )
        }

        // Nothing is recorded here; the returned commit has an effect only after consume.
        return PublicationDecision(
            reason = PublicationDecisionReason.COMMIT,
            commit = PublicationCommit(
                sessionEpoch = request.sessionEpoch,
                sessionId = request.sessionId,
                evaluationId = request.evaluationId,
                appearanceGeneration = request.appearanceGeneration,
                economicSignature = request.economicSignature,
                owner = request.owner,
            ),
        )
    }

    @Synchronized
    fun consume(commit: PublicationCommit): Boolean {
        // A commit whose epoch has since been replaced or invalidated is rejected, and the state
        // is left unchanged.
        if (activeEpoch != commit.sessionEpoch) return false
        liveSignature = commit.economicSignature
        liveGeneration = commit.appearanceGeneration
        liveOwner = commit.owner
        // These copies outlive clearLivePublication and invalidateSession, and only beginSession
        // resets them.
        previousPublishedSignature = commit.economicSignature
        previousPublishedGeneration = commit.appearanceGeneration
        previousPublishedOwner = commit.owner
        return true
    }

    @Synchronized
    fun clearLivePublication() {
        liveSignature = null
        liveGeneration = null
        liveOwner = null
    }

    @Synchronized
    fun previousPublished(): Pair<String?, Long?> {
        // The owner is not returned, only the signature and the generation.
        return previousPublishedSignature to previousPublishedGeneration
    }
}
