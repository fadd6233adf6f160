/*
 * Picks a capture ingress strategy from a resolved policy's projection generation. Also provides a
 * shared gate that checks accessibility first, then the projection session.
 */
@file:JvmName("PlatformIngressStrategyResolverKt")

package com.example.choferpro.platform

object PlatformIngressStrategyResolver {
    fun resolve(policy: PlatformPolicy): CaptureIngressStrategy {
        return when (policy.mediaProjectionGeneration) {
            MediaProjectionGeneration.ANDROID_14_PLUS -> Android14PlusCaptureIngressStrategy()
            // LEGACY devices get the same strategy as Android 12 and 13.
            MediaProjectionGeneration.ANDROID_12_13,
            MediaProjectionGeneration.LEGACY -> Android12And13CaptureIngressStrategy()
        }
    }
}

/**
 * Accessibility is checked first, so a disabled service yields IGNORE even when the projection
 * session has also ended.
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
