/*
 * Outcome of a capture request: started with its evaluation token, or coalesced with no token.
 */
package com.example.choferpro

sealed class CaptureRequest {
    data class Started(val token: EvaluationToken) : CaptureRequest()
    object Coalesced : CaptureRequest()
}
