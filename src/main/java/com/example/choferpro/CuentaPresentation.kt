/*
 * Builds the account screen texts from an email, a license state and a device check. Missing or
 * unknown inputs become fixed Spanish fallback strings. Each text is derived on its own, and a
 * technical device failure overrides any device result given.
 */
package com.example.choferpro

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CuentaPresentation {

    fun construir(
        email: String?,
        entitlementState: EntitlementState?,
        deviceResult: DeviceValidationResult?,
        deviceTechnicalFailure: Boolean
    ): CuentaUiState = CuentaUiState(
        email = email ?: "No disponible",
        licencia = textoLicencia(entitlementState),
        vigencia = textoVigencia(
            validUntilMillis = (entitlementState as? EntitlementState.Active)?.entitlement?.validUntil?.toDate()?.time,
            entitlementKnownActive = entitlementState is EntitlementState.Active
        ),
        dispositivo = textoDispositivo(deviceResult, deviceTechnicalFailure)
    )

    private fun textoLicencia(state: EntitlementState?): String = when (state) {
        is EntitlementState.Active -> "Activa"
        EntitlementState.OfflineGrace -> "Acceso temporal sin conexión"
        EntitlementState.Expired -> "Vencida"
        EntitlementState.Revoked -> "Revocada"
        EntitlementState.NotFound -> "No disponible"
        EntitlementState.NetworkError -> "No se pudo verificar"
        EntitlementState.Unknown, null -> "Estado no disponible en esta sesión"
    }

    private fun textoVigencia(validUntilMillis: Long?, entitlementKnownActive: Boolean): String {
        // An Active license with no expiry date reads as no expiry, which differs from an unknown
        // state.
        if (!entitlementKnownActive) return "No disponible"
        if (validUntilMillis == null) return "Sin vencimiento"
        // The date is formatted day/month/year in the device's default locale and time zone, so
        // the day shown depends on the zone.
        return SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(validUntilMillis))
    }

    private fun textoDispositivo(result: DeviceValidationResult?, technicalFailure: Boolean): String {
        // This is checked before the result, so the failure flag wins even over Authorized.
        if (technicalFailure) return "No se pudo verificar"
        return when (result) {
            is DeviceValidationResult.Authorized -> "Autorizado"
            DeviceValidationResult.DeviceChangeRequired -> "Cambio de dispositivo requerido"
            // Revocation, expiry and missing-license outcomes all share the same not-authorized
            // text, while an invalid license reads as unverifiable.
            DeviceValidationResult.Revoked,
            DeviceValidationResult.EntitlementRevoked,
            DeviceValidationResult.EntitlementExpired,
            DeviceValidationResult.EntitlementNotFound -> "No autorizado"
            is DeviceValidationResult.EntitlementInvalid -> "No se pudo verificar"
            null -> "Estado no disponible en esta sesión"
        }
    }
}
