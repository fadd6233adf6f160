package com.example.choferpro.platform

/**
 * Estrategia explícita para Android 14+.
 *
 * No cambia la regla efectiva: aplica la decisión base con una identidad propia.
 */
class Android14PlusCaptureIngressStrategy : CaptureIngressStrategy {
    /**
     * Only the id sets this apart from the 12-13 strategy.
     */
    override val id: String = "ANDROID_14_PLUS_A11Y_MP_V1"
    override fun decide(env: PlatformEnvironment, request: CaptureIngressRequest): CaptureIngressDecision =
        baseIngressDecision(env)
}
