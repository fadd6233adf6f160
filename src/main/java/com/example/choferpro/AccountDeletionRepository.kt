/*
 * Calls the `deleteAccount` callable with no arguments and turns every way the call can end into
 * one AccountDeletionOutcome for the callback: a confirmed status, an unexpected reply, a rejected
 * call, or an exception thrown before the task exists.
 */
package com.example.choferpro

import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException

/**
 * Invoca la función callable `deleteAccount` y resuelve su resultado.
 */
class AccountDeletionRepository(
    private val functionsProvider: () -> FirebaseFunctions = { FunctionsProvider.obtener() }
) {
    fun eliminar(alResolver: (AccountDeletionOutcome) -> Unit) {
        // Catches exceptions thrown synchronously while getting the client or starting the call,
        // and reports them by class name, e.g. "IllegalStateException".
        runCatching {
            functionsProvider()
                .getHttpsCallable("deleteAccount")
                .call(emptyMap<String, Any?>())
                .addOnSuccessListener { result ->
                    val payload = result.data as? Map<*, *>
                    // A payload that is not a map, or whose status differs, counts as malformed
                    // even though the call succeeded.
                    alResolver(
                        if (payload?.get("status") == "ACCOUNT_DELETED") AccountDeletionOutcome.Deleted
                        else AccountDeletionOutcome.TechnicalFailure("MALFORMED_RESPONSE")
                    )
                }
                .addOnFailureListener { error ->
                    alResolver(mapearError(error))
                }
        }.onFailure { error ->
            alResolver(AccountDeletionOutcome.TechnicalFailure(error.javaClass.simpleName))
        }
    }

    // Failures that are not FirebaseFunctionsException give Rejected(null).
    private fun mapearError(error: Exception): AccountDeletionOutcome {
        val functionError = error as? FirebaseFunctionsException
        return AccountDeletionOutcome.Rejected(functionError?.code?.name)
    }
}
