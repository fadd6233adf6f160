/*
 * The outcome chosen by SynchronizationCallbackPolicy: process the frame, or only discard it.
 */
package com.example.choferpro

enum class SynchronizationFrameDisposition {
    PROCESS,
    DISCARD_ONLY
}
