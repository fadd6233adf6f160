/*
 * Names the three outcomes of checking whether entitlement access is allowed.
 */
package com.example.choferpro

enum class EntitlementAccessDecision {
    ACTIVE_REMOTE,
    OFFLINE_GRACE,
    BLOCKED,
}
