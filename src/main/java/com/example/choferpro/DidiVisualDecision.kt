/*
 * Result of the visual policy, where reason names the branch that produced it.
 */
package com.example.choferpro

internal data class DidiVisualDecision(
    val looksLikeCard: Boolean,
    val shouldWakePipeline: Boolean,
    val reason: String
)
