/*
 * Data class grouping one reading of pipeline state, evaluation ownership, pending capture,
 * lifecycle, session epoch and capture ids.
 */
package com.example.choferpro

data class CaptureGateSnapshot(
    val state: EvaluationPipelineState,
    val activeEvaluationId: Long?,
    val pipelineOwnerEvaluationId: Long?,
    val capturePending: Boolean,
    val overlayGeneration: Long?,
    val ownerAgeMs: Long?,
    val lifecycle: EvaluationLifecycleState?,
    val sessionEpoch: SessionEpoch?,
    val captureIds: Set<String>,
)
