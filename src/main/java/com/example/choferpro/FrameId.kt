/*
 * Names a frame by session epoch and sequence; only this module can construct one.
 */
package com.example.choferpro

data class FrameId internal constructor(
    val epoch: SessionEpoch,
    val sequence: Long
)
