package com.example.choferpro.platform

object PlatformPolicyResolver {
    fun resolve(env: PlatformEnvironment): PlatformPolicy {
        val generation = when {
            // Runtime and target must both be 34+; runtime 34 targeting 33 falls to ANDROID_12_13.
            env.runtimeSdk >= 34 && env.targetSdk >= 34 -> MediaProjectionGeneration.ANDROID_14_PLUS
            env.runtimeSdk >= 31 -> MediaProjectionGeneration.ANDROID_12_13
            else -> MediaProjectionGeneration.LEGACY
        }

        // Lock termination depends on runtime SDK alone, unlike the consent flag.
        return PlatformPolicy(
            mediaProjectionGeneration = generation,
            sessionLossPolicy = SessionLossPolicy.REQUIRE_VISIBLE_REAUTHORIZATION,
            wakeFamily = CaptureWakeFamily.ACCESSIBILITY_EVENT_DRIVEN,
            requiresFreshConsentPerCaptureSession = env.runtimeSdk >= 34 && env.targetSdk >= 34,
            screenLockMayTerminateProjection = env.runtimeSdk >= 35
        )
    }
}
