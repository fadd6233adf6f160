/*
 * A frame is processed only while an evaluation is active and the callback's token equals the
 * current synchronization token; otherwise it is only discarded.
 */
package com.example.choferpro

object SynchronizationCallbackPolicy {
    fun disposition(
        callbackToken: EvaluationToken,
        synchronizationToken: EvaluationToken?,
        evaluationActive: Boolean
    ): SynchronizationFrameDisposition {
        return if (
            evaluationActive && synchronizationToken == callbackToken
        ) {
            SynchronizationFrameDisposition.PROCESS
        } else {
            SynchronizationFrameDisposition.DISCARD_ONLY
        }
    }
}
