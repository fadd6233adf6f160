/*
 * Fetches a Firebase ID token for the signed-in user and reports it to the callback as a Result.
 */
package com.example.choferpro

import com.google.firebase.auth.FirebaseAuth

/** Delega la obtencion del ID token al SDK de Firebase Auth. */
internal class FirebaseTelemetryV2TokenProvider(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
) : TelemetryV2TokenProvider {
    override fun requestToken(forceRefresh: Boolean, callback: (Result<String>) -> Unit) {
        // Without a signed-in user the callback runs at once on the calling thread; otherwise it
        // runs later from a Task listener.
        val user = auth.currentUser ?: run {
            callback(Result.failure(IllegalStateException("NO_AUTHENTICATED_USER")))
            return
        }
        user.getIdToken(forceRefresh)
            .addOnSuccessListener { result ->
                val token = result.token
                // A null or blank token is reported as a failure, so callers only ever see
                // non-blank tokens.
                if (token.isNullOrBlank()) callback(Result.failure(IllegalStateException("EMPTY_ID_TOKEN")))
                else callback(Result.success(token))
            }
            .addOnFailureListener { error -> callback(Result.failure(error)) }
    }
}
