// Stand-in for Firebase Auth's user (see FirebaseAuth.kt): a view of the account that
// choferpro.backend.BackendStandIn keeps in memory.
package com.google.firebase.auth

import choferpro.backend.BackendStandIn
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor(val uid: String) {
    val email: String?
        get() = BackendStandIn.cuentaPorUid(uid)?.email

    /** As the real SDK does, the flag is read at sign-in and refreshed only by reload(). */
    var isEmailVerified: Boolean = BackendStandIn.cuentaPorUid(uid)?.emailVerificado == true
        private set

    /**
     * forceRefresh is ignored and every call asks BackendStandIn, where the real SDK returns its
     * cached token unless forced or expired.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        val token = BackendStandIn.emitirIdToken(uid)
            ?: return FirebaseAuth.falla("ERROR_USER_NOT_FOUND", FirebaseAuth.MENSAJE_SIN_USUARIO)
        return Tasks.forResult(GetTokenResult(token))
    }

    fun reload(): Task<Void?> {
        if (BackendStandIn.cuentaPorUid(uid) == null) {
            FirebaseAuth.getInstance().olvidarSiBorrado()
            return FirebaseAuth.falla("ERROR_USER_NOT_FOUND", FirebaseAuth.MENSAJE_SIN_USUARIO)
        }
        isEmailVerified = BackendStandIn.cuentaPorUid(uid)?.emailVerificado == true
        return Tasks.forResult(null)
    }

    fun sendEmailVerification(): Task<Void?> {
        val cuenta = BackendStandIn.cuentaPorUid(uid)
            ?: return FirebaseAuth.falla("ERROR_USER_NOT_FOUND", FirebaseAuth.MENSAJE_SIN_USUARIO)
        BackendStandIn.enviarEnlaceVerificacion(cuenta)
        return Tasks.forResult(null)
    }

    fun reauthenticate(credential: AuthCredential): Task<Void?> {
        val cuenta = BackendStandIn.cuentaPorUid(uid)
            ?: return FirebaseAuth.falla("ERROR_USER_NOT_FOUND", FirebaseAuth.MENSAJE_SIN_USUARIO)
        if (!cuenta.email.equals(credential.email, ignoreCase = true) || cuenta.password != credential.password) {
            return FirebaseAuth.falla("ERROR_WRONG_PASSWORD", FirebaseAuth.MENSAJE_PASSWORD_INVALIDA)
        }
        return Tasks.forResult(null)
    }
}
