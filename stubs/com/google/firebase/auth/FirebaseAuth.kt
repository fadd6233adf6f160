// Stand-in for Firebase Auth, a sign-in service that can't be had here: users live in memory
// (choferpro.backend.BackendStandIn), with the password check, the e-mail-verified flag, sign-out
// and an ID token. Failures carry the exact English messages of the real service, which
// MainActivity matches. Tasks complete at once; their listeners run on the main thread.
package com.google.firebase.auth

import choferpro.backend.BackendStandIn
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    /**
     * Does nothing, so every call stays in memory; the real method points the SDK at the emulator
     * at that host and port.
     */
    fun useEmulator(host: String, port: Int) = Unit

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (!BackendStandIn.esEmailBienFormado(email)) return falla("ERROR_INVALID_EMAIL", MENSAJE_EMAIL_MAL_FORMADO)
        val cuenta = BackendStandIn.cuentaPorEmail(email)
            ?: return falla("ERROR_USER_NOT_FOUND", MENSAJE_SIN_USUARIO)
        if (cuenta.password != password) return falla("ERROR_WRONG_PASSWORD", MENSAJE_PASSWORD_INVALIDA)
        val user = FirebaseUser(cuenta.uid)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (!BackendStandIn.esEmailBienFormado(email)) return falla("ERROR_INVALID_EMAIL", MENSAJE_EMAIL_MAL_FORMADO)
        if (password.length < 6) return falla("ERROR_WEAK_PASSWORD", MENSAJE_PASSWORD_DEBIL)
        val cuenta = BackendStandIn.crearCuenta(email, password)
            ?: return falla("ERROR_EMAIL_ALREADY_IN_USE", MENSAJE_EMAIL_EN_USO)
        val user = FirebaseUser(cuenta.uid)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun sendPasswordResetEmail(email: String): Task<Void?> {
        if (!BackendStandIn.esEmailBienFormado(email)) return falla("ERROR_INVALID_EMAIL", MENSAJE_EMAIL_MAL_FORMADO)
        BackendStandIn.enviarRecuperacion(email)
        return Tasks.forResult(null)
    }

    fun signOut() {
        currentUser = null
    }

    /** The user was deleted on the server side: like the real SDK, a later reload signs it out. */
    internal fun olvidarSiBorrado() {
        if (currentUser?.let { BackendStandIn.cuentaPorUid(it.uid) } == null) currentUser = null
    }

    class AuthResult(val user: FirebaseUser?)

    companion object {
        const val MENSAJE_EMAIL_MAL_FORMADO = "The email address is badly formatted."
        const val MENSAJE_SIN_USUARIO =
            "There is no user record corresponding to this identifier. The user may have been deleted."
        const val MENSAJE_PASSWORD_INVALIDA = "The password is invalid or the user does not have a password."
        const val MENSAJE_PASSWORD_DEBIL = "The given password is invalid. [ Password should be at least 6 characters ]"
        const val MENSAJE_EMAIL_EN_USO = "The email address is already in use by another account."

        private val instancia = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instancia

        internal fun <T> falla(codigo: String, mensaje: String): Task<T> =
            Tasks.forException(FirebaseAuthException(codigo, mensaje))
    }
}

/**
 * This extends RuntimeException directly, so a catch of FirebaseException does not see it, unlike
 * the real class, which extends FirebaseException.
 */
open class FirebaseAuthException(val errorCode: String, message: String) : RuntimeException(message)

class AuthCredential internal constructor(val email: String, val password: String)

object EmailAuthProvider {
    @JvmStatic
    fun getCredential(email: String, password: String): AuthCredential = AuthCredential(email, password)
}

class GetTokenResult(val token: String?)
