// Stand-in for ChoferPro's backend (Firebase Auth accounts, the Cloud Functions callables and the
// Firestore document entitlements/{uid}), which can't be had here. It keeps its state in memory
// and computes each answer from it. The entitlement is a paid plan: nothing here grants one; only
// a test's own call to otorgarEntitlement does. The e-mails it "sends" are written to the log
// (tag ChoferProBackend), where the user of the example and a test read the code.
package choferpro.backend

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.functions.FirebaseFunctionsException
import java.security.SecureRandom
import java.util.UUID

object BackendStandIn {
    const val TAG = "ChoferProBackend"
    const val VIGENCIA_CODIGO_MS = 10 * 60 * 1000L

    class Cuenta(val uid: String, val email: String, val password: String) {
        @Volatile var emailVerificado = false
    }

    private class CodigoPendiente(val codigo: String, val venceEnMillis: Long)

    private val random = SecureRandom()
    private val cuentas = LinkedHashMap<String, Cuenta>()
    private val entitlements = HashMap<String, Map<String, Any?>>()
    private val dispositivos = HashMap<String, String>()
    private val codigos = HashMap<String, CodigoPendiente>()
    private val idTokens = HashMap<String, String>()

    /** False plays a backend that can't be reached: every call fails as UNAVAILABLE. */
    @Volatile var enLinea = true

    @Synchronized
    fun reset() {
        cuentas.clear(); entitlements.clear(); dispositivos.clear(); codigos.clear(); idTokens.clear()
        enLinea = true
    }

    /** For tests only: writes entitlements/{uid} as the billing side would. */
    @Synchronized
    fun otorgarEntitlement(uid: String, status: String, validFrom: Timestamp?, validUntil: Timestamp?, type: String = "PAID") {
        entitlements[uid] = mapOf(
            "status" to status, "type" to type, "validFrom" to validFrom, "validUntil" to validUntil,
            "updatedAt" to Timestamp.now(), "schemaVersion" to 1L,
        )
    }

    fun esEmailBienFormado(email: String): Boolean = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)

    @Synchronized
    fun crearCuenta(email: String, password: String): Cuenta? {
        val clave = email.lowercase()
        if (cuentas.containsKey(clave)) return null
        return Cuenta(UUID.randomUUID().toString().replace("-", ""), email, password).also { cuentas[clave] = it }
    }

    @Synchronized
    fun cuentaPorEmail(email: String): Cuenta? = cuentas[email.lowercase()]

    @Synchronized
    fun cuentaPorUid(uid: String): Cuenta? = cuentas.values.firstOrNull { it.uid == uid }

    @Synchronized
    fun emitirIdToken(uid: String): String? {
        cuentaPorUid(uid) ?: return null
        // Unlike a Firebase ID token, which is a signed JWT that expires after an hour, this token
        // is an opaque string. It stays valid until reset runs or its account is deleted.
        val token = "st." + UUID.randomUUID()
        idTokens[token] = uid
        return token
    }

    /** The uid an ID token was issued to, or null when it is unknown or its account is gone. */
    @Synchronized
    fun verificarIdToken(token: String): String? = idTokens[token]?.takeIf { cuentaPorUid(it) != null }

    fun enviarRecuperacion(email: String) {
        // Like the real service, the answer does not tell whether the account exists.
        if (cuentaPorEmail(email) != null) Log.i(TAG, "Correo de recuperación de contraseña enviado a $email")
    }

    fun enviarEnlaceVerificacion(cuenta: Cuenta) {
        Log.i(TAG, "Correo con enlace de verificación enviado a ${cuenta.email}")
    }

    @Synchronized
    fun leerDocumento(coleccion: String, id: String): Map<String, Any?>? {
        if (!enLinea) throw FirebaseFirestoreException("Failed to get document from server.", FirebaseFirestoreException.Code.UNAVAILABLE)
        return if (coleccion == "entitlements") entitlements[id] else null
    }

    @Synchronized
    fun llamar(nombre: String, uid: String?, data: Map<*, *>?): Map<String, Any?> {
        if (!enLinea) throw error(FirebaseFunctionsException.Code.UNAVAILABLE, "UNAVAILABLE")
        val cuenta = uid?.let { cuentaPorUid(it) } ?: throw error(FirebaseFunctionsException.Code.UNAUTHENTICATED, "UNAUTHENTICATED")
        return when (nombre) {
            "ensureAccountAccess" -> mapOf("status" to "OK", "hasEntitlement" to entitlements.containsKey(cuenta.uid))
            "registerOrValidateDevice" -> validarDispositivo(cuenta, claveDispositivo(data), transferir = false)
            "transferDevice" -> validarDispositivo(cuenta, claveDispositivo(data), transferir = true)
            "requestEmailVerificationCode" -> solicitarCodigo(cuenta)
            "confirmEmailVerificationCode" -> confirmarCodigo(cuenta, data?.get("code") as? String)
            "deleteAccount" -> {
                cuentas.remove(cuenta.email.lowercase())
                entitlements.remove(cuenta.uid); dispositivos.remove(cuenta.uid); codigos.remove(cuenta.uid)
                idTokens.values.removeAll { it == cuenta.uid }
                mapOf("status" to "ACCOUNT_DELETED")
            }
            else -> throw error(FirebaseFunctionsException.Code.NOT_FOUND, "NOT_FOUND")
        }
    }

    private fun claveDispositivo(data: Map<*, *>?): String =
        (data?.get("deviceKey") as? String)?.takeIf { it.isNotBlank() }
            ?: throw error(FirebaseFunctionsException.Code.INVALID_ARGUMENT, "deviceKey is required")

    private fun validarDispositivo(cuenta: Cuenta, deviceKey: String, transferir: Boolean): Map<String, Any?> {
        val ahora = System.currentTimeMillis()
        val entitlement = entitlements[cuenta.uid] ?: return mapOf("status" to "ENTITLEMENT_NOT_FOUND")
        val validFrom = entitlement["validFrom"] as? Timestamp
        val validUntil = (entitlement["validUntil"] as? Timestamp)?.toDate()?.time
        when {
            entitlement["status"] == "REVOKED" -> return mapOf("status" to "ENTITLEMENT_REVOKED")
            entitlement["status"] != "ACTIVE" -> return mapOf("status" to "ENTITLEMENT_INVALID", "reason" to "STATUS")
            validFrom == null || validFrom.toDate().time > ahora ->
                return mapOf("status" to "ENTITLEMENT_INVALID", "reason" to "NOT_STARTED")
            validUntil != null && validUntil <= ahora -> return mapOf("status" to "ENTITLEMENT_EXPIRED")
        }
        val vinculado = dispositivos[cuenta.uid]
        if (vinculado != null && vinculado != deviceKey && !transferir) return mapOf("status" to "DEVICE_CHANGE_REQUIRED")
        dispositivos[cuenta.uid] = deviceKey
        return mapOf(
            "status" to "AUTHORIZED",
            "newlyAuthorized" to (vinculado != deviceKey),
            "serverTimeMillis" to ahora,
            "validUntilMillis" to validUntil,
        ).filterValues { it != null }
    }

    private fun solicitarCodigo(cuenta: Cuenta): Map<String, Any?> {
        if (cuenta.emailVerificado) throw error(FirebaseFunctionsException.Code.FAILED_PRECONDITION, "ALREADY_VERIFIED")
        val codigo = String.format("%06d", random.nextInt(1_000_000))
        val vence = System.currentTimeMillis() + VIGENCIA_CODIGO_MS
        codigos[cuenta.uid] = CodigoPendiente(codigo, vence)
        Log.i(TAG, "Código de verificación para ${cuenta.email}: $codigo")
        return mapOf("status" to "CODE_SENT", "expiresAtMillis" to vence)
    }

    private fun confirmarCodigo(cuenta: Cuenta, codigo: String?): Map<String, Any?> {
        val pendiente = codigos[cuenta.uid] ?: throw error(FirebaseFunctionsException.Code.FAILED_PRECONDITION, "NO_CODE")
        if (System.currentTimeMillis() > pendiente.venceEnMillis) {
            codigos.remove(cuenta.uid)
            throw error(FirebaseFunctionsException.Code.DEADLINE_EXCEEDED, "CODE_EXPIRED")
        }
        if (codigo != pendiente.codigo) throw error(FirebaseFunctionsException.Code.INVALID_ARGUMENT, "INVALID_CODE")
        codigos.remove(cuenta.uid)
        cuenta.emailVerificado = true
        return mapOf("status" to "EMAIL_VERIFIED")
    }

    private fun error(code: FirebaseFunctionsException.Code, mensaje: String) = FirebaseFunctionsException(mensaje, code)
}
