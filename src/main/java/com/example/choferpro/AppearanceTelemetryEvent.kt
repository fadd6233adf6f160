/*
 * Holds one telemetry record of an appearance's lifecycle and surface state, with optional frame
 * timing, evaluation and overlay details, and renders it as a single log line.
 */
package com.example.choferpro

data class AppearanceTelemetryEvent(
    val name: String,
    val sessionId: String,
    val evaluationId: Long?,
    val frameSequence: Long?,
    val imageTimestampNs: Long?,
    val elapsedRealtimeMs: Long?,
    val surfaceState: AppearanceSurfaceState,
    val contextHint: String?,
    val appearanceState: AppearanceLifecycleState,
    val appearanceGeneration: Long,
    val economicSignature: String?,
    val lifeResult: AppearanceLifeResult?,
    val reason: String?,
    val overlayGeneration: Long?,
    val publicationState: String?
) {
    /**
     * Renders the fields as space-separated key=value pairs in declaration order, leaving out
     * name; null numbers print -1 and null text or lifeResult prints NA, so a null and a real -1
     * read the same.
     */
    fun details(): String = buildString {
        append("sessionId=$sessionId ")
        append("evaluationId=${evaluationId ?: -1L} ")
        append("frameSequence=${frameSequence ?: -1L} ")
        append("imageTimestampNs=${imageTimestampNs ?: -1L} ")
        append("elapsedRealtimeMs=${elapsedRealtimeMs ?: -1L} ")
        append("surfaceState=$surfaceState ")
        append("contextHint=${contextHint ?: "NA"} ")
        append("appearanceState=$appearanceState ")
        append("appearanceGeneration=$appearanceGeneration ")
        append("economicSignature=${economicSignature ?: "NA"} ")
        append("lifeResult=${lifeResult ?: "NA"} ")
        append("reason=${reason ?: "NA"} ")
        append("overlayGeneration=${overlayGeneration ?: -1L} ")
        append("publicationState=${publicationState ?: "NA"}")
    }
}
