/*
 * Possible outcomes of a remote entitlement check, including network failure.
 */
package com.example.choferpro

enum class RemoteEntitlementResult { ACTIVE, EXPIRED, REVOKED, NOT_FOUND, NETWORK_ERROR, UNKNOWN }
