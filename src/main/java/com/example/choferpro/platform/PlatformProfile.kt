/*
 * Bundles an environment with its resolved policy and chosen ingress strategy id.
 */
package com.example.choferpro.platform

data class PlatformProfile(
    val environment: PlatformEnvironment,
    val policy: PlatformPolicy,
    val ingressStrategyId: String
)
