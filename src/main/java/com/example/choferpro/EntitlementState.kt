package com.example.choferpro

/**
 * Lists the possible results of an entitlement check. Only Active carries data, and the other
 * cases are plain markers.
 */
sealed class EntitlementState {
    data class Active(val entitlement: Entitlement) : EntitlementState()
    data object NotFound : EntitlementState()
    data object Expired : EntitlementState()
    data object Revoked : EntitlementState()
    data object Unknown : EntitlementState()
    data object NetworkError : EntitlementState()
    /**
     * EntitlementRepository never produces OfflineGrace.
     */
    data object OfflineGrace : EntitlementState()
}
