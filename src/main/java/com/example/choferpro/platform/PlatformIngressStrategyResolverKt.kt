@file:JvmName("PlatformIngressStrategyResolverKt")

package com.example.choferpro.platform

/**
 * Order matters: with accessibility off the result is IGNORE, even if the projection session is
 * gone.
 */
internal fun baseIngressDecision(env: PlatformEnvironment): CaptureIngressDecision {
    if (!env.accessibilityEnabled) {
        return CaptureIngressDecision.IGNORE
    }
    if (!env.mediaProjectionSessionActive) {
        return CaptureIngressDecision.REAUTHORIZE
    }
    return CaptureIngressDecision.CAPTURE
}
