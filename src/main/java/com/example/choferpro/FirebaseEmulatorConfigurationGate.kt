/*
 * Runs a configuration block at most once per gate; blank hosts are skipped and do not mark the
 * gate as configured.
 */
package com.example.choferpro

internal class FirebaseEmulatorConfigurationGate {
    private var configured = false

    fun configureOnce(host: String, configure: () -> Unit) {
        if (host.isBlank()) return
        synchronized(this) {
            if (configured) return
            configure()
            configured = true
        }
    }
}
