/*
 * Rates an offer by the effective price per combined pickup-plus-trip kilometre and per hour. Each
 * rate is graded against its own thresholds, and the grades are ordered by the chosen criterion.
 */
package com.example.choferpro

object EconomicEvaluation {
    fun evaluate(input: EconomicEvaluationInput): EconomicEvaluationResult {
        val totalMinutes = input.pickupMinutes + input.tripMinutes
        val totalKm = input.tripKm + input.pickupKm
        val perKm = if (totalKm > 0.0) input.effectivePrice / totalKm else 0.0
        val perMinute = if (totalMinutes > 0) input.effectivePrice / totalMinutes else 0.0
        val perHour = perMinute * 60.0
        // Below the minimum is RED and at or above the desired rate is GREEN; for example, 9 with
        // minimum 8 and desired 12 is YELLOW.
        fun state(value: Double, minimum: Double, desired: Double) = when { value < minimum -> EconomicState.RED; value >= desired -> EconomicState.GREEN; else -> EconomicState.YELLOW }
        val stateKm = state(perKm, input.minimumPerKm, input.desiredPerKm)
        val stateHour = state(perHour, input.minimumPerHour, input.desiredPerHour)
        val primary = if (input.primaryCriterion == EconomicCriterion.HOUR) stateHour else stateKm
        val secondary = if (input.primaryCriterion == EconomicCriterion.HOUR) stateKm else stateHour
        // The final flag is true only when the limit is positive and the total minutes are nonzero
        // and within it.
        return EconomicEvaluationResult(totalMinutes, totalKm, perKm, perMinute, perHour, stateKm, stateHour, primary, secondary, input.turboLimitMinutes > 0 && totalMinutes > 0 && totalMinutes <= input.turboLimitMinutes)
    }
}
