/*
 * Grades one trip's per-km and per-hour rates against minimum and desired thresholds. The criteria
 * decide which rate is primary; the other becomes secondary. Non-finite or non-positive inputs
 * give null instead of a result. Only the primary level decides acceptability, and the secondary
 * level is reported alongside it.
 */
package com.example.choferpro

object CommonDecisionDiagnostic {

    fun evaluate(
        metrics: EconomicMetricResult,
        criteria: CommonDecisionCriteria,
    ): CommonDecisionResult? {
        // Rejects metrics whose ratios would be meaningless; a zero distance or zero time also
        // yields null.
        if (
            !metrics.revenue.isFinite() ||
            !metrics.totalDistanceKm.isFinite() ||
            !metrics.valuePerKm.isFinite() ||
            !metrics.valuePerHour.isFinite() ||
            metrics.totalDistanceKm <= 0.0 ||
            metrics.totalTimeMinutes <= 0
        ) {
            return null
        }
        // A negative turbo threshold is refused, but zero is allowed, and zero later switches
        // turbo off.
        if (
            !criteria.minimumPerKm.isFinite() ||
            !criteria.desiredPerKm.isFinite() ||
            !criteria.minimumPerHour.isFinite() ||
            !criteria.desiredPerHour.isFinite() ||
            criteria.turboThresholdMinutes < 0
        ) {
            return null
        }
        // HOUR makes the per-hour value and thresholds primary and the per-km ones secondary; any
        // other criterion makes per-km primary.
        val primaryIsHour = criteria.primaryCriterion == CommonPrimaryCriterion.HOUR
        val primaryValue = if (primaryIsHour) metrics.valuePerHour else metrics.valuePerKm
        val secondaryValue = if (primaryIsHour) metrics.valuePerKm else metrics.valuePerHour
        val minimum = if (primaryIsHour) criteria.minimumPerHour else criteria.minimumPerKm
        val desired = if (primaryIsHour) criteria.desiredPerHour else criteria.desiredPerKm
        val primaryLevel = levelFor(
            value = primaryValue,
            minimum = minimum,
            desired = desired,
        )
        val secondaryMinimum = if (primaryIsHour) criteria.minimumPerKm else criteria.minimumPerHour
        val secondaryDesired = if (primaryIsHour) criteria.desiredPerKm else criteria.desiredPerHour
        val secondaryLevel = levelFor(
            value = secondaryValue,
            minimum = secondaryMinimum,
            desired = secondaryDesired,
        )
        // Example: with a threshold of 15, a 12-minute trip is turbo, while a 20-minute trip is
        // not; a threshold of 0 is never turbo.
        val isTurbo = criteria.turboThresholdMinutes > 0 &&
            metrics.totalTimeMinutes > 0 &&
            metrics.totalTimeMinutes <= criteria.turboThresholdMinutes
        return CommonDecisionResult(
            primaryCriterion = criteria.primaryCriterion,
            primaryValue = primaryValue,
            secondaryValue = secondaryValue,
            minimumThreshold = minimum,
            desiredThreshold = desired,
            economicLevel = primaryLevel,
            secondaryEconomicLevel = secondaryLevel,
            acceptable = primaryLevel != CommonEconomicLevel.BELOW_MINIMUM,
            turboThresholdMinutes = criteria.turboThresholdMinutes,
            turboTimeMinutes = metrics.totalTimeMinutes,
            isTurbo = isTurbo,
        )
    }

    private fun levelFor(
        value: Double,
        minimum: Double,
        desired: Double,
    ): CommonEconomicLevel = when {
        value < minimum -> CommonEconomicLevel.BELOW_MINIMUM
        value >= desired -> CommonEconomicLevel.MEETS_DESIRED
        else -> CommonEconomicLevel.MEETS_MINIMUM
    }
}
