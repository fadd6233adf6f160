/*
 * Runs the policy and strategy path on an environment and compares its capture choice with a
 * legacy boolean. It reports the strategy id, the decision, the legacy value and whether the two
 * agree.
 */
package com.example.choferpro.platform

object PlatformShadowEvaluator {
    fun evaluate(
        env: PlatformEnvironment,
        request: CaptureIngressRequest,
        legacyRequestedCapture: Boolean
    ): ShadowEvaluation {
        val policy = PlatformPolicyResolver.resolve(env)
        val strategy = PlatformIngressStrategyResolver.resolve(policy)
        val decision = strategy.decide(env, request)
        // Only CAPTURE counts as a capture; REAUTHORIZE and IGNORE both read as false.
        val shadowRequestedCapture = decision == CaptureIngressDecision.CAPTURE
        return ShadowEvaluation(
            strategy.id,
            decision,
            legacyRequestedCapture,
            shadowRequestedCapture == legacyRequestedCapture
        )
    }
}
