/*
 * Binds one frame source to an active session epoch and allows at most one frame subscription at a
 * time. start checks that the session and the source share an epoch, tears down any earlier state,
 * and registers a session callback that stops the runtime. observe wraps the caller's consumer so
 * frames from another epoch, or arriving after the session ends, are dropped, and it logs each
 * request, rejection and delivery. cancel, stop and close release the subscription, and stop and
 * close also close the source. All public methods lock on the instance.
 */
package com.example.choferpro

/**
 * Owns the single active frame subscription for one session and source.
 */
class ObservationRuntime(
    private val sessions: SessionCoordinator
) : AutoCloseable {
    /**
     * The handle callers get back; cancel accepts it only while its source subscription equals the
     * one currently stored.
     */
    data class Subscription(
        val id: Long,
        val purpose: String,
        val epoch: SessionEpoch,
        internal val sourceSubscription: FrameSource.Subscription
    )

    private var source: FrameSource? = null
    private var session: SessionCoordinator.Session? = null
    private var sourceSubscription: FrameSource.Subscription? = null
    private var sessionRegistration: SessionCoordinator.Registration? = null
    /**
     * Set only by close and never cleared, so start and observe refuse work for good after close.
     */
    private var closed = false

    @Synchronized
    fun start(session: SessionCoordinator.Session, source: FrameSource): Boolean {
        if (closed || !sessions.isActive(session.epoch) ||
            source.sessionEpoch != session.epoch
        ) return false
        // Cancels any earlier subscription and registration and closes the earlier source before
        // the new one is stored.
        stopInternal(closeSource = true)
        this.session = session
        this.source = source
        // If register returns null, start reports false even though session and source stay
        // assigned.
        sessionRegistration = sessions.register(session.epoch) { stopInternal(closeSource = true) }
        return sessionRegistration != null
    }

    @Synchronized
    fun observe(purpose: String, consumer: (FrameLease) -> Boolean): Subscription? {
        // The session and source are read into locals so the frame callback keeps the epoch from
        // request time.
        val activeSession = session
        FrameDiagnostics.event(
            "P4_SUBSCRIPTION_REQUESTED",
            "epoch=${activeSession?.epoch ?: -1L} purpose=$purpose " +
                "source=${FrameDiagnostics.identity(source)} " +
                "runtime=${FrameDiagnostics.identity(this)} " +
                "thread=${FrameDiagnostics.thread()}",
        )
        val activeSource = source
        if (activeSession == null) {
            FrameDiagnostics.event(
                "P5_SUBSCRIPTION_REJECTED",
                "reason=NO_ACTIVE_SESSION runtime=${FrameDiagnostics.identity(this)} " +
                    "thread=${FrameDiagnostics.thread()}",
            )
            return null
        }
        if (activeSource == null) {
            FrameDiagnostics.event(
                "P5_SUBSCRIPTION_REJECTED",
                "reason=SOURCE_CLOSED epoch=${activeSession.epoch} runtime=" +
                    "${FrameDiagnostics.identity(this)} thread=${FrameDiagnostics.thread()}",
            )
            return null
        }
        // Checks run in a fixed order, so the logged reason is the first that fails: no session,
        // no source, stale or closed, then an existing subscription.
        if (closed || !sessions.isActive(activeSession.epoch)) {
            FrameDiagnostics.event(
                "P5_SUBSCRIPTION_REJECTED",
                "reason=STALE_SESSION epoch=${activeSession.epoch} runtime=" +
                    "${FrameDiagnostics.identity(this)} thread=${FrameDiagnostics.thread()}",
            )
            return null
        }
        if (sourceSubscription != null) {
            FrameDiagnostics.event(
                "P5_SUBSCRIPTION_REJECTED",
                "reason=SUBSCRIPTION_ACTIVE epoch=${activeSession.epoch} runtime=" +
                    "${FrameDiagnostics.identity(this)} thread=${FrameDiagnostics.thread()}",
            )
            return null
        }
        // The wrapper returns true only when the consumer accepts and the session is still active
        // and the runtime not closed.
        val created = activeSource.request(purpose) { lease ->
            if (!sessions.isActive(activeSession.epoch) ||
                lease.sessionEpoch != activeSession.epoch ||
                lease.frameId.epoch != activeSession.epoch
            ) {
                FrameDiagnostics.event(
                    "P11_DROP",
                    "reason=STALE_SESSION frameId=${lease.frameId.sequence} " +
                        "epoch=${activeSession.epoch} runtime=${FrameDiagnostics.identity(this)} " +
                        "thread=${FrameDiagnostics.thread()}",
                )
                false
            } else {
                FrameDiagnostics.event(
                    "P11_CONSUMER_ENTERED",
                    "frameId=${lease.frameId.sequence} epoch=${lease.sessionEpoch} " +
                        "consumer=${FrameDiagnostics.identity(consumer)} " +
                        "runtime=${FrameDiagnostics.identity(this)} " +
                        "thread=${FrameDiagnostics.thread()}",
                )
                // A consumer that throws counts as a rejection instead of propagating into the
                // source.
                val accepted = runCatching { consumer(lease) }.getOrDefault(false)
                // For example, if the consumer returns true but close ran meanwhile, the frame is
                // reported as not accepted.
                accepted && sessions.isActive(activeSession.epoch) && !closed
            }
        } ?: return null
        return Subscription(
            id = created.id,
            purpose = created.purpose,
            epoch = created.epoch,
            sourceSubscription = created,
        ).also { sourceSubscription = created }
    }

    @Synchronized
    fun cancel(subscription: Subscription?): Boolean {
        // Null handles, and handles that do not match the stored subscription, are refused without
        // touching the source.
        if (subscription == null || sourceSubscription != subscription.sourceSubscription) {
            return false
        }
        val canceled = source?.cancel(subscription.sourceSubscription) == true
        // Cleared even when the source cancel returns false, so observe can subscribe again.
        sourceSubscription = null
        return canceled
    }

    @Synchronized
    fun isAccepting(epoch: SessionEpoch): Boolean =
        !closed && sessions.isActive(epoch) && source?.isAccepting() == true

    @Synchronized
    fun stop() = stopInternal(closeSource = true)

    @Synchronized
    private fun stopInternal(closeSource: Boolean) {
        sourceSubscription?.let { source?.cancel(it) }
        sourceSubscription = null
        val registration = sessionRegistration
        // The field is cleared before cancel runs, so a stopInternal reentered through that
        // callback finds no registration to cancel twice.
        sessionRegistration = null
        registration?.cancel()
        if (closeSource) source?.close()
        source = null
        session = null
    }

    @Synchronized
    override fun close() {
        // Repeated close calls return here without closing the source again.
        if (closed) return
        closed = true
        stopInternal(closeSource = true)
    }
}
