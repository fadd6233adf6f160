package com.example.choferpro

import com.google.firebase.functions.FirebaseFunctions

object FunctionsEmulatorConfig {
    /**
     * One object-level gate, so every configuration call checks the same shared state.
     */
    private val configurationGate = FirebaseEmulatorConfigurationGate()

    fun configurar(functions: FirebaseFunctions) {
        // No emulator host is configured in this build.
        val host = ""
        configurationGate.configureOnce(host) {
            functions.useEmulator(host, 5001)
        }
    }
}
