/*
 * Business answers the device validation backend can give, as opposed to technical failures.
 * Authorized carries the times in milliseconds, and EntitlementInvalid keeps the server's optional
 * reason.
 */
package com.example.choferpro

sealed class DeviceValidationResult {
    /**
     * validUntilMillis is null when the server omitted the field.
     */
    data class Authorized(
        val newlyAuthorized: Boolean,
        val validUntilMillis: Long?,
        val serverTimeMillis: Long,
    ) : DeviceValidationResult()

    data object DeviceChangeRequired : DeviceValidationResult()

    data object Revoked : DeviceValidationResult()

    data class EntitlementInvalid(val reason: String?) : DeviceValidationResult()

    data object EntitlementExpired : DeviceValidationResult()

    data object EntitlementRevoked : DeviceValidationResult()

    data object EntitlementNotFound : DeviceValidationResult()
}
