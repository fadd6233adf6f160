/*
 * Holds one card-detection verdict with its reason, confidence text, match counts and optional
 * pixel bounds of the candidate.
 */
package com.example.choferpro

data class CardCandidateObservation(
    val result: CardCandidateResult,
    val reason: String,
    val confidence: String,
    val priceCandidateCount: Int,
    val completeMetricCount: Int,
    val candidateTop: Int?,
    val candidateBottom: Int?,
    val candidateLeft: Int?,
    val candidateRight: Int?
)
