package com.example.choferpro.platform

interface CaptureIngressStrategy {
    /**
     * Strategies sharing one rule are told apart only by this.
     */
    val id: String
    fun decide(env: PlatformEnvironment, request: CaptureIngressRequest): CaptureIngressDecision
}
