/*
 * Resolves the policy, then the ingress strategy, and packages both with the environment.
 */
package com.example.choferpro.platform

object PlatformProfileResolver {
    fun resolve(environment: PlatformEnvironment): PlatformProfile {
        val policy = PlatformPolicyResolver.resolve(environment)
        // The strategy object is dropped and only its id is kept.
        val ingressStrategy = PlatformIngressStrategyResolver.resolve(policy)

        return PlatformProfile(
            environment = environment,
            policy = policy,
            ingressStrategyId = ingressStrategy.id
        )
    }
}
