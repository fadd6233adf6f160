/*
 * Options for session-loss handling; the sole value demands visible reauthorization.
 */
package com.example.choferpro.platform

enum class SessionLossPolicy {
    REQUIRE_VISIBLE_REAUTHORIZATION
}
