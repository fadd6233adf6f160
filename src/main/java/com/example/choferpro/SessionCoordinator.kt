/*
 * Allows one session at a time, giving each start a new epoch and holding cleanup callbacks
 * registered against that epoch. A cleanup runs once, either when its registration is canceled or
 * when stop runs every pending cleanup. The coordinator's methods synchronize on the coordinator.
 */
package com.example.choferpro

class SessionCoordinator {
    enum class State {
        STOPPED,
        STARTING,
        ACTIVE,
        STOPPING
    }

    data class Session(val epoch: SessionEpoch)

    class Registration(private val onCancel: () -> Unit) {
        private var canceled = false

        @Synchronized
        fun cancel(): Boolean {
            if (canceled) return false
            canceled = true
            onCancel()
            return true
        }
    }

    private var state = State.STOPPED
    private var nextEpoch = 0L
    private var activeSession: Session? = null
    private var nextCleanupId = 0L
    private val cleanups = LinkedHashMap<Long, () -> Unit>()

    @Synchronized
    fun start(): Session {
        // A second start first stops the current session, so its cleanups run before the new epoch
        // exists.
        if (activeSession != null) stop()
        state = State.STARTING
        // Epochs count up from 1, so an epoch from an earlier session no longer matches.
        nextEpoch += 1
        return Session(SessionEpoch(nextEpoch)).also {
            activeSession = it
            state = State.ACTIVE
        }
    }

    @Synchronized
    fun current(): Session? = activeSession

    @Synchronized
    fun state(): State = state

    @Synchronized
    fun isActive(epoch: SessionEpoch): Boolean =
        state == State.ACTIVE && activeSession?.epoch == epoch

    @Synchronized
    fun register(epoch: SessionEpoch, cleanup: () -> Unit): Registration? {
        // A stale epoch gets null, so no cleanup attaches to a session that has ended.
        if (!isActive(epoch)) return null
        val id = ++nextCleanupId
        cleanups[id] = cleanup
        return Registration {
            // Whoever removes the entry first, cancel or stop, runs the cleanup.
            val removed = synchronized(this) { cleanups.remove(id) != null }
            if (removed) cleanup()
        }
    }

    @Synchronized
    fun stop(): Boolean {
        if (state == State.STOPPED || state == State.STOPPING) return false
        state = State.STOPPING
        activeSession = null
        // Copying and clearing first means a cleanup that cancels finds nothing and one that
        // registers sees no active session.
        val pending = cleanups.values.toList()
        cleanups.clear()
        // A throwing cleanup must not leave the coordinator in STOPPING;
        // every remaining cleanup still runs.
        pending.forEach { cleanup -> runCatching(cleanup) }
        state = State.STOPPED
        return true
    }
}
