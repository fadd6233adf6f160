package com.example.choferpro.platform

/**
 * Estrategia explícita para Android 12-13 que basta a11y + MP.
 *
 * Aplica la misma decisión base que Android 14+, con identidad propia.
 */
class Android12And13CaptureIngressStrategy : CaptureIngressStrategy {
    /**
     * Same base decision as the 14+ strategy; only this id differs.
     */
    override val id: String = "ANDROID_12_13_A11Y_MP_V1"
    override fun decide(env: PlatformEnvironment, request: CaptureIngressRequest): CaptureIngressDecision =
        baseIngressDecision(env)
}
