/*
 * Maps a PlatformEnvironment to a PlatformPolicy. The generation and two flags come from SDK
 * levels, and the other fields are fixed.
 */
package com.example.choferpro.platform

import android.os.Build

object PlatformPolicyResolver {
    fun resolve(env: PlatformEnvironment): PlatformPolicy {
        val generation = when {
            // Both runtime and target SDK must reach UPSIDE_DOWN_CAKE; for example, runtime 34
            // with target 33 falls through to ANDROID_12_13.
            env.runtimeSdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && env.targetSdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> MediaProjectionGeneration.ANDROID_14_PLUS
            env.runtimeSdk >= Build.VERSION_CODES.S -> MediaProjectionGeneration.ANDROID_12_13
            else -> MediaProjectionGeneration.LEGACY
        }

        // requiresFreshConsentPerCaptureSession repeats the ANDROID_14_PLUS test, while
        // screen-lock termination depends on the runtime SDK alone.
        return PlatformPolicy(
            mediaProjectionGeneration = generation,
            sessionLossPolicy = SessionLossPolicy.REQUIRE_VISIBLE_REAUTHORIZATION,
            wakeFamily = CaptureWakeFamily.ACCESSIBILITY_EVENT_DRIVEN,
            requiresFreshConsentPerCaptureSession = env.runtimeSdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && env.targetSdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE,
            screenLockMayTerminateProjection = env.runtimeSdk >= Build.VERSION_CODES.VANILLA_ICE_CREAM
        )
    }
}
