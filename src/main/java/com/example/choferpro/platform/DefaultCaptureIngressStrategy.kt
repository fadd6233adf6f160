package com.example.choferpro.platform

class DefaultCaptureIngressStrategy : CaptureIngressStrategy {
    override val id: String = "DEFAULT_A11Y_MP_V1"

    override fun decide(env: PlatformEnvironment, request: CaptureIngressRequest): CaptureIngressDecision {
        // Checked first: without accessibility the result is IGNORE, whatever the projection
        // state.
        if (!env.accessibilityEnabled) return CaptureIngressDecision.IGNORE
        if (!env.mediaProjectionSessionActive) return CaptureIngressDecision.REAUTHORIZE
        return CaptureIngressDecision.CAPTURE
    }
}
