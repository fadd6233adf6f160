/*
 * Invokes the Firebase callable "ensureAccountAccess" with an empty payload. It reports
 * Synchronized or a TechnicalFailure holding the error's simple class name through the callback,
 * and the functions provider is injectable.
 */
package com.example.choferpro

import com.google.firebase.functions.FirebaseFunctions

internal class PlanAccessRepository(
    private val functionsProvider: () -> FirebaseFunctions =
        { FunctionsProvider.obtener() }
) {
    fun sincronizar(alResolver: (PlanAccessOutcome) -> Unit) {
        try {
            functionsProvider()
                .getHttpsCallable("ensureAccountAccess")
                .call(mapOf<String, Any>())
                .addOnSuccessListener { alResolver(PlanAccessOutcome.Synchronized) }
                .addOnFailureListener { error ->
                    alResolver(PlanAccessOutcome.TechnicalFailure(error.javaClass.simpleName))
                }
        } catch (error: Throwable) {
            // Exceptions thrown while obtaining or invoking the callable reach the caller through
            // the same callback instead of propagating.
            alResolver(PlanAccessOutcome.TechnicalFailure(error.javaClass.simpleName))
        }
    }
}
