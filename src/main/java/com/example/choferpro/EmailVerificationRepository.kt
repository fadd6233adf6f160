/*
 * Calls two Firebase callable functions, one to request an email verification code and one to
 * confirm a code, and turns each reply into an EmailVerificationOutcome passed to the caller's
 * callback. Replies arrive later through Task listeners. An exception thrown while the call is
 * being built is reported through the same callback instead of propagating.
 */
package com.example.choferpro

import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException

class EmailVerificationRepository(
    private val functionsProvider: () -> FirebaseFunctions = { FunctionsProvider.obtener() },
) {

    fun solicitar(alResolver: (EmailVerificationOutcome) -> Unit) {
        runCatching {
            functionsProvider()
                .getHttpsCallable(REQUEST_FUNCTION)
                .call(emptyMap<String, Any?>())
                .addOnSuccessListener { result ->
                    val data = result.data as? Map<*, *>
                    // The payload may carry any Number type, so it is widened to Long; a missing
                    // or non-numeric field gives null.
                    val expiresAtMillis = (data?.get("expiresAtMillis") as? Number)?.toLong()
                    when {
                        // Any non-map payload, any status other than CODE_SENT, or a missing
                        // expiry counts as malformed; for example, a CODE_SENT status with no
                        // expiresAtMillis.
                        data == null || data["status"] != "CODE_SENT" || expiresAtMillis == null -> {
                            alResolver(EmailVerificationOutcome.TechnicalFailure("MALFORMED_RESPONSE"))
                        }
                        else -> alResolver(EmailVerificationOutcome.CodeSent(expiresAtMillis))
                    }
                }
                .addOnFailureListener { error -> alResolver(error.mapearError()) }
        }.onFailure { error ->
            alResolver(EmailVerificationOutcome.TechnicalFailure(error.javaClass.simpleName))
        }
    }

    fun confirmar(
        code: String,
        alResolver: (EmailVerificationOutcome) -> Unit,
    ) {
        runCatching {
            functionsProvider()
                .getHttpsCallable(CONFIRM_FUNCTION)
                .call(mapOf("code" to code))
                .addOnSuccessListener { result ->
                    val data = result.data as? Map<*, *>
                    when {
                        // Only this exact status counts as success; a null or non-map payload
                        // falls through to the malformed branch.
                        data?.get("status") == "EMAIL_VERIFIED" -> {
                            alResolver(EmailVerificationOutcome.Verified)
                        }
                        else -> {
                            alResolver(EmailVerificationOutcome.TechnicalFailure("MALFORMED_RESPONSE"))
                        }
                    }
                }
                .addOnFailureListener { error -> alResolver(error.mapearError()) }
        }.onFailure { error ->
            alResolver(EmailVerificationOutcome.TechnicalFailure(error.javaClass.simpleName))
        }
    }

    // A FirebaseFunctionsException keeps its error code name, such as INVALID_ARGUMENT; any other
    // exception becomes Rejected with a null code, not TechnicalFailure.
    private fun Exception.mapearError(): EmailVerificationOutcome {
        val exception = this as? FirebaseFunctionsException
        return EmailVerificationOutcome.Rejected(exception?.code?.name)
    }

    private companion object {
        const val REQUEST_FUNCTION = "requestEmailVerificationCode"
        const val CONFIRM_FUNCTION = "confirmEmailVerificationCode"
    }
}
