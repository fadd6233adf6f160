/*
 * Sends a device key to one of two Firebase callable functions and hands the reply to a callback
 * as a DeviceValidationOutcome. When the task succeeds, mapearRespuesta reads the returned map's
 * status field and builds a business result. If the map's shape does not match, it returns a
 * malformed-response failure instead. When the task fails, mapearError narrows the
 * FirebaseFunctionsException code into a technical failure category. The FirebaseFunctions
 * instance comes from an injectable provider, read afresh on every call, so tests can substitute
 * their own.
 */
package com.example.choferpro

import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import java.net.SocketException
import java.util.IdentityHashMap

internal class DeviceValidationRepository(
    private val functionsProvider: () -> FirebaseFunctions = { FunctionsProvider.obtener() },
) {
    // Calls the registerOrValidateDevice callable with a single deviceKey entry and returns
    // nothing. The outcome reaches alResolver from the task's success or failure listener.
    fun validar(
        deviceKey: String,
        alResolver: (DeviceValidationOutcome) -> Unit,
    ) {
        functionsProvider()
            .getHttpsCallable(NOMBRE_CALLABLE)
            .call(mapOf(CAMPO_DEVICE_KEY to deviceKey))
            .addOnSuccessListener { resultado ->
                alResolver(mapearRespuesta(resultado.data))
            }
            .addOnFailureListener { error ->
                alResolver(
                    DeviceValidationOutcome.TechnicalFailure(
                        mapearError(error),
                    ),
                )
            }
    }

    // Same request and mapping as validar, but it targets the transferDevice callable, so both
    // calls share one response and error format.
    fun transferir(
        deviceKey: String,
        alResolver: (DeviceValidationOutcome) -> Unit,
    ) {
        functionsProvider()
            .getHttpsCallable(NOMBRE_CALLABLE_TRANSFER)
            .call(mapOf(CAMPO_DEVICE_KEY to deviceKey))
            .addOnSuccessListener { resultado ->
                alResolver(mapearRespuesta(resultado.data))
            }
            .addOnFailureListener { error ->
                alResolver(
                    DeviceValidationOutcome.TechnicalFailure(
                        mapearError(error),
                    ),
                )
            }
    }

    // Anything that is not a map, or has a missing or unknown status, becomes MALFORMED_RESPONSE.
    // For example, serverTimeMillis of 1.5 fails the exact-long check, so the whole AUTHORIZED
    // reply is treated as malformed.
    internal fun mapearRespuesta(data: Any?): DeviceValidationOutcome {
        val respuesta = data as? Map<*, *> ?: return malformada()
        return when (respuesta[CAMPO_STATUS] as? String) {
            STATUS_AUTHORIZED -> {
                // Must be a real Boolean. A string "true" or a missing key both count as
                // malformed.
                val newlyAuthorized = respuesta[CAMPO_NEWLY_AUTHORIZED] as? Boolean
                    ?: return malformada()
                // Required, unlike validUntilMillis below. A null or non-numeric value returns
                // early with the malformed outcome.
                val serverTimeMillis = respuesta[CAMPO_SERVER_TIME]
                    .longConPrecisionExacta() ?: return malformada()
                // Optional field: absent is fine, present but not an exact long is malformed.
                val validUntilMillis = respuesta[CAMPO_VALID_UNTIL]
                    ?.let { valor -> valor.longConPrecisionExacta() ?: return malformada() }
                DeviceValidationOutcome.Business(
                    DeviceValidationResult.Authorized(
                        newlyAuthorized = newlyAuthorized,
                        validUntilMillis = validUntilMillis,
                        serverTimeMillis = serverTimeMillis,
                    ),
                )
            }
            STATUS_DEVICE_CHANGE_REQUIRED ->
                negocio(DeviceValidationResult.DeviceChangeRequired)
            STATUS_REVOKED ->
                negocio(DeviceValidationResult.Revoked)
            // The reason is optional. A missing or non-string value simply becomes null rather
            // than making the reply malformed.
            STATUS_ENTITLEMENT_INVALID ->
                negocio(
                    DeviceValidationResult.EntitlementInvalid(
                        reason = respuesta[CAMPO_REASON] as? String,
                    ),
                )
            STATUS_ENTITLEMENT_EXPIRED ->
                negocio(DeviceValidationResult.EntitlementExpired)
            STATUS_ENTITLEMENT_REVOKED ->
                negocio(DeviceValidationResult.EntitlementRevoked)
            STATUS_ENTITLEMENT_NOT_FOUND ->
                negocio(DeviceValidationResult.EntitlementNotFound)
            else -> malformada()
        }
    }

    // Any exception that is not a FirebaseFunctionsException has a null code, which becomes OTHER
    // and so maps to UNKNOWN.
    internal fun mapearError(error: Exception): DeviceValidationTechnicalFailure {
        val excepcion = error as? FirebaseFunctionsException
        return mapearCodigoTecnico(codigoInterno(excepcion?.code), excepcion?.cause)
    }

    // UNAVAILABLE, DEADLINE_EXCEEDED and INTERNAL are all reported as NETWORK. CANCELLED and OTHER
    // fall through to UNKNOWN.
    internal fun mapearCodigoTecnico(
        code: CallableTechnicalCode,
        causa: Throwable?,
    ): DeviceValidationTechnicalFailure {
        return when {
            code == CallableTechnicalCode.UNAVAILABLE ||
                code == CallableTechnicalCode.DEADLINE_EXCEEDED -> DeviceValidationTechnicalFailure.NETWORK
            code == CallableTechnicalCode.INTERNAL -> DeviceValidationTechnicalFailure.NETWORK
            else -> DeviceValidationTechnicalFailure.UNKNOWN
        }
    }

    // Translates the Firebase code into the internal enum so mapearCodigoTecnico can be exercised
    // without building Firebase exceptions. Unlisted codes and null become OTHER.
    private fun codigoInterno(code: FirebaseFunctionsException.Code?): CallableTechnicalCode {
        return when (code) {
            FirebaseFunctionsException.Code.UNAVAILABLE -> CallableTechnicalCode.UNAVAILABLE
            FirebaseFunctionsException.Code.DEADLINE_EXCEEDED -> CallableTechnicalCode.DEADLINE_EXCEEDED
            FirebaseFunctionsException.Code.CANCELLED -> CallableTechnicalCode.CANCELLED
            FirebaseFunctionsException.Code.INTERNAL -> CallableTechnicalCode.INTERNAL
            else -> CallableTechnicalCode.OTHER
        }
    }

    // Walks the cause chain, stopping on cycles.
    private fun tieneSocketExceptionEnCausas(causaInicial: Throwable?): Boolean {
        // Uses identity, not equals, so two distinct throwables that compare equal are still both
        // visited. A repeat put returns the earlier value, which signals a cycle.
        val visitados = IdentityHashMap<Throwable, Boolean>()
        var actual = causaInicial
        while (actual != null) {
            if (visitados.put(actual, true) != null) return false
            if (actual is SocketException) return true
            actual = actual.cause
        }
        return false
    }

    private fun negocio(result: DeviceValidationResult) =
        DeviceValidationOutcome.Business(result)

    // Returns the value as Long only if the conversion loses no precision.
    private fun Any?.longConPrecisionExacta(): Long? {
        // For example, a Double of 2.5 gives 2L, and since 2.0 differs from 2.5 the result is
        // null. A Double of 1700000000000.0 passes unchanged.
        val numero = this as? Number ?: return null
        val longValue = numero.toLong()
        return longValue.takeIf { it.toDouble() == numero.toDouble() }
    }

    private fun malformada() =
        DeviceValidationOutcome.TechnicalFailure(
            DeviceValidationTechnicalFailure.MALFORMED_RESPONSE,
        )

    // These keys and status strings must match the server's callable payload exactly. Any other
    // status value ends up as a malformed response.
    private companion object {
        const val REGION = "southamerica-east1"
        const val NOMBRE_CALLABLE = "registerOrValidateDevice"
        const val NOMBRE_CALLABLE_TRANSFER = "transferDevice"
        const val CAMPO_DEVICE_KEY = "deviceKey"
        const val CAMPO_STATUS = "status"
        const val CAMPO_NEWLY_AUTHORIZED = "newlyAuthorized"
        const val CAMPO_SERVER_TIME = "serverTimeMillis"
        const val CAMPO_VALID_UNTIL = "validUntilMillis"
        const val CAMPO_REASON = "reason"
        const val STATUS_AUTHORIZED = "AUTHORIZED"
        const val STATUS_DEVICE_CHANGE_REQUIRED = "DEVICE_CHANGE_REQUIRED"
        const val STATUS_REVOKED = "REVOKED"
        const val STATUS_ENTITLEMENT_INVALID = "ENTITLEMENT_INVALID"
        const val STATUS_ENTITLEMENT_EXPIRED = "ENTITLEMENT_EXPIRED"
        const val STATUS_ENTITLEMENT_REVOKED = "ENTITLEMENT_REVOKED"
        const val STATUS_ENTITLEMENT_NOT_FOUND = "ENTITLEMENT_NOT_FOUND"
    }
}
