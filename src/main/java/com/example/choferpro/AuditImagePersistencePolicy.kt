/*
 * Decides whether to save an audit image, refusing a repeat of the same identity and kind within a
 * time window. shouldPersist prunes expired entries on each call, then records the pair it
 * accepts; forget lets one pair through again and clear resets all.
 */
package com.example.choferpro

import java.util.LinkedHashMap

class AuditImagePersistencePolicy(
    private val windowMs: Long = DEFAULT_WINDOW_MS
) {
    private val recent = LinkedHashMap<String, Entry>()

    @Synchronized
    fun shouldPersist(
        enabled: Boolean,
        identity: String,
        kind: String,
        nowMs: Long
    ): Decision {
        if (!enabled) return Decision.Skip("AUDIT_DISABLED")
        prune(nowMs)
        val key = "$identity|$kind"
        if (recent.containsKey(key)) return Decision.Skip("DUPLICATE_EVIDENCE")
        recent[key] = Entry(identity, kind, nowMs)
        return Decision.Persist
    }

    @Synchronized
    fun clear() {
        recent.clear()
    }

    @Synchronized
    fun forget(identity: String, kind: String) {
        recent.remove("$identity|$kind")
    }

    private fun prune(nowMs: Long) {
        val iterator = recent.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next().value
            // An entry expires at exactly windowMs: with 15000, one stored at 1000 is pruned by a
            // call at 16000.
            if (nowMs - entry.atMs >= windowMs) iterator.remove()
        }
    }

    sealed class Decision {
        data object Persist : Decision()
        data class Skip(val reason: String) : Decision()
    }

    private data class Entry(val key: String, val kind: String, val atMs: Long)

    companion object {
        const val DEFAULT_WINDOW_MS = 15_000L
    }
}
