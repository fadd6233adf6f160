/*
 * Records a classifier result with its reason code, the OCR lines considered, and the price and
 * metric counts behind it.
 */
package com.example.choferpro

data class DidiClassifierObservation(
    val result: DidiOfferType,
    val reasonCode: String,
    val relevantLines: List<DidiOcrLine>,
    val metricCount: Int,
    val basePrice: Long?,
    val strongPtpHeader: Boolean,
    val ctaPresent: Boolean,
    val alternativeCount: Int,
    val pricesAfterTrip: List<Long>,
    val priceCandidateCount: Int
)
