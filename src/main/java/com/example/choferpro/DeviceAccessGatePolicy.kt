/*
 * Turns the outcome of an entitlement check, and then of a device validation, into gate decisions,
 * consulting OfflineGracePolicy only on network failures. despuesDeEntitlement comes first: for an
 * active entitlement with a valid device key, it asks for device validation, and
 * despuesDeDeviceValidation then handles that result. Definitive refusals from either stage block
 * with invalidarGracia = true, while technical or network failures and a missing device key block
 * without invalidating the stored grace record.
 */
package com.example.choferpro

internal object DeviceAccessGatePolicy {
    fun despuesDeEntitlement(
        estado: EntitlementState,
        uid: String,
        deviceKey: String?,
        gracia: OfflineGraceRecord?,
        ahoraMillis: Long
    ): EntitlementGateDecision = when (estado) {
        is EntitlementState.Active -> {
            // An Active entitlement still blocks when the device key is null or fails
            // OfflineGracePolicy.esDeviceKeyValido, and the grace record is kept (invalidarGracia
            // = false).
            if (deviceKey != null && OfflineGracePolicy.esDeviceKeyValido(deviceKey)) {
                EntitlementGateDecision.ValidateDevice(deviceKey)
            } else {
                EntitlementGateDecision.Block(
                    AccessGateBlockReason.DEVICE_KEY_UNAVAILABLE,
                    invalidarGracia = false
                )
            }
        }
        EntitlementState.NetworkError -> {
            // A network error on the entitlement may continue offline only when
            // OfflineGracePolicy.decidir returns OFFLINE_GRACE for this uid, key and record; a
            // null key is passed as an empty string, and any other decision blocks.
            when (
                OfflineGracePolicy.decidir(
                    resultadoRemoto = RemoteEntitlementResult.NETWORK_ERROR,
                    uid = uid,
                    deviceKey = deviceKey.orEmpty(),
                    gracia = gracia,
                    ahoraMillis = ahoraMillis
                )
            ) {
                EntitlementAccessDecision.OFFLINE_GRACE ->
                    EntitlementGateDecision.ContinueOfflineGrace
                else -> EntitlementGateDecision.Block(
                    AccessGateBlockReason.ENTITLEMENT_NETWORK,
                    invalidarGracia = false
                )
            }
        }
        EntitlementState.Revoked -> bloqueado(AccessGateBlockReason.ENTITLEMENT_REVOKED)
        EntitlementState.Expired -> bloqueado(AccessGateBlockReason.ENTITLEMENT_EXPIRED)
        EntitlementState.NotFound -> bloqueado(AccessGateBlockReason.ENTITLEMENT_NOT_FOUND)
        // Unknown and OfflineGrace are not accepted as entitlement results here; both block as
        // ENTITLEMENT_INVALID and invalidate grace.
        EntitlementState.Unknown,
        EntitlementState.OfflineGrace -> bloqueado(AccessGateBlockReason.ENTITLEMENT_INVALID)
    }

    fun despuesDeDeviceValidation(
        resultado: DeviceValidationOutcome,
        uid: String,
        deviceKey: String,
        gracia: OfflineGraceRecord?,
        ahoraMillis: Long
    ): DeviceGateDecision = when (resultado) {
        is DeviceValidationOutcome.Business -> when (resultado.result) {
            is DeviceValidationResult.Authorized -> DeviceGateDecision.ContinueOnlineAuthorized
            DeviceValidationResult.DeviceChangeRequired ->
                bloqueadoDevice(AccessGateBlockReason.DEVICE_CHANGE_REQUIRED)
            DeviceValidationResult.Revoked ->
                bloqueadoDevice(AccessGateBlockReason.DEVICE_REVOKED)
            DeviceValidationResult.EntitlementRevoked ->
                bloqueadoDevice(AccessGateBlockReason.ENTITLEMENT_REVOKED)
            DeviceValidationResult.EntitlementExpired ->
                bloqueadoDevice(AccessGateBlockReason.ENTITLEMENT_EXPIRED)
            DeviceValidationResult.EntitlementNotFound ->
                bloqueadoDevice(AccessGateBlockReason.ENTITLEMENT_NOT_FOUND)
            is DeviceValidationResult.EntitlementInvalid ->
                bloqueadoDevice(AccessGateBlockReason.ENTITLEMENT_INVALID)
        }
        is DeviceValidationOutcome.TechnicalFailure -> when (resultado.type) {
            // A device network failure continues offline only while esGraciaValida accepts the
            // stored record for this uid and key at ahoraMillis; otherwise it blocks but keeps the
            // record.
            DeviceValidationTechnicalFailure.NETWORK ->
                if (OfflineGracePolicy.esGraciaValida(uid, deviceKey, gracia, ahoraMillis)) {
                    DeviceGateDecision.ContinueOfflineGrace
                } else {
                    DeviceGateDecision.Block(
                        AccessGateBlockReason.DEVICE_TECHNICAL_NETWORK,
                        invalidarGracia = false
                    )
                }
            DeviceValidationTechnicalFailure.INTERNAL -> DeviceGateDecision.Block(
                AccessGateBlockReason.DEVICE_TECHNICAL_INTERNAL,
                invalidarGracia = false
            )
            DeviceValidationTechnicalFailure.MALFORMED_RESPONSE,
            DeviceValidationTechnicalFailure.UNKNOWN -> DeviceGateDecision.Block(
                AccessGateBlockReason.DEVICE_TECHNICAL_UNKNOWN,
                invalidarGracia = false
            )
        }
    }

    /**
     * Used for definitive refusals, so the block also asks for the offline grace record to be
     * invalidated.
     */
    private fun bloqueado(reason: AccessGateBlockReason) =
        EntitlementGateDecision.Block(reason, invalidarGracia = true)

    private fun bloqueadoDevice(reason: AccessGateBlockReason) =
        DeviceGateDecision.Block(reason, invalidarGracia = true)
}
