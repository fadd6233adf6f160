/*
 * Points Firebase Auth at an emulator on port 9099 and Firestore on 8080 through a shared gate, so
 * repeated configurar calls apply this at most once.
 */
package com.example.choferpro

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

object FirebaseCoreEmulatorConfig {
    private val configurationGate = FirebaseEmulatorConfigurationGate()

    fun configurar() {
        // Con el host vacio no se configuran los emuladores.
        val host = ""
        configurationGate.configureOnce(host) {
            FirebaseAuth.getInstance().useEmulator(host, 9099)
            FirebaseFirestore.getInstance().useEmulator(host, 8080)
        }
    }
}
