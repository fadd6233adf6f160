/*
 * Outcome of interpreting a DiDi offer: a status plus optional mode, prices, metrics, alternatives
 * and classifier observation, defaulting to null or empty.
 */
package com.example.choferpro

data class DidiSemanticResult(
    val status: Status,
    val mode: DidiOfferType? = null,
    val offeredPrice: Double? = null,
    val effectivePrice: Double? = null,
    val pickup: DidiMetric? = null,
    val trip: DidiMetric? = null,
    val alternatives: List<Double> = emptyList(),
    val suggestedAction: String = "",
    val classifier: DidiClassifierObservation? = null,
    val reason: String? = null
) {
    enum class Status { SUCCESS, REJECT, INCOMPLETE }
}
