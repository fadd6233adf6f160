/*
 * Holds one detection's verdict, score, reason, region label and features.
 */
package com.example.choferpro

data class UberCardCandidateObservation(
    val result: UberCardCandidateResult,
    val score: Int,
    val reason: String,
    val roi: String,
    val features: UberVisualFeatures
)
