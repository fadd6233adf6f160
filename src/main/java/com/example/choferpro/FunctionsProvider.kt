/*
 * Returns the Firebase Functions instance for the southamerica-east1 region after the emulator
 * configuration step.
 */
package com.example.choferpro

import com.google.firebase.functions.FirebaseFunctions

object FunctionsProvider {
    fun obtener(): FirebaseFunctions {
        val functions = FirebaseFunctions.getInstance("southamerica-east1")
        FunctionsEmulatorConfig.configurar(functions)
        return functions
    }
}
