/*
 * Decides whether access is granted from a remote entitlement result, and falls back to a locally
 * stored grace record only when the remote check failed with a network error. A grace record
 * counts only if it matches the current uid and a 64-character lowercase hex device key. It also
 * needs the current time to lie between its last remote-active time and the earlier of that time
 * plus 24 hours or the remote expiry. debeInvalidarGracia tells callers which remote results
 * should discard the stored record.
 */
package com.example.choferpro

object OfflineGracePolicy {
    /**
     * 24 hours in milliseconds, 86,400,000.
     */
    const val DURACION_GRACIA_MS: Long = 24 * 60 * 60 * 1000
    private val DEVICE_KEY_REGEX = Regex("^[a-f0-9]{64}$")

    fun decidir(
        resultadoRemoto: RemoteEntitlementResult,
        uid: String,
        deviceKey: String,
        gracia: OfflineGraceRecord?,
        ahoraMillis: Long
    ): EntitlementAccessDecision {
        // Only NETWORK_ERROR may fall back to grace; every definitive non-active result blocks
        // whatever the record holds.
        return when (resultadoRemoto) {
            RemoteEntitlementResult.ACTIVE -> EntitlementAccessDecision.ACTIVE_REMOTE
            RemoteEntitlementResult.NETWORK_ERROR -> {
                if (esGraciaValida(uid, deviceKey, gracia, ahoraMillis)) {
                    EntitlementAccessDecision.OFFLINE_GRACE
                } else {
                    EntitlementAccessDecision.BLOCKED
                }
            }
            RemoteEntitlementResult.EXPIRED,
            RemoteEntitlementResult.NOT_FOUND,
            RemoteEntitlementResult.REVOKED,
            RemoteEntitlementResult.UNKNOWN -> EntitlementAccessDecision.BLOCKED
        }
    }

    /**
     * True exactly for the results that decidir blocks without consulting the grace record.
     */
    fun debeInvalidarGracia(resultadoRemoto: RemoteEntitlementResult): Boolean {
        return resultadoRemoto != RemoteEntitlementResult.ACTIVE &&
            resultadoRemoto != RemoteEntitlementResult.NETWORK_ERROR
    }

    fun esGraciaValida(
        uid: String,
        deviceKey: String,
        gracia: OfflineGraceRecord?,
        ahoraMillis: Long
    ): Boolean {
        if (uid.isBlank() || !esDeviceKeyValido(deviceKey)) return false
        val registro = gracia ?: return false
        if (registro.uid != uid || registro.deviceKey != deviceKey) return false
        if (!esDeviceKeyValido(registro.deviceKey)) return false
        // A non-positive timestamp is treated as never having been active remotely.
        if (registro.lastRemoteActiveAtMillis <= 0L) return false
        // A clock earlier than the last remote-active time rejects grace rather than widening the
        // window.
        if (ahoraMillis < registro.lastRemoteActiveAtMillis) return false

        // The coerceAtMost keeps the addition from overflowing; for example, a last-active time of
        // 1,000 gives 86,401,000.
        val finPorUso = registro.lastRemoteActiveAtMillis
            .coerceAtMost(Long.MAX_VALUE - DURACION_GRACIA_MS) +
            DURACION_GRACIA_MS
        // An earlier remote expiry caps the window, and the bound is exclusive: with validUntil
        // 50,000,000 the result is false at exactly that instant; null leaves the 24-hour window.
        val finEfectivo = registro.validUntilMillis
            ?.let { vencimientoRemoto -> minOf(finPorUso, vencimientoRemoto) }
            ?: finPorUso
        return ahoraMillis < finEfectivo
    }

    internal fun esDeviceKeyValido(deviceKey: String): Boolean {
        return deviceKey.matches(DEVICE_KEY_REGEX)
    }
}
