/*
 * Turns raw revenue, pickup and trip figures into total distance, total time, and per-km and
 * per-hour rates. It returns null for any invalid or degenerate input.
 */
package com.example.choferpro

object CommonEconomicMetrics {

    fun calculate(input: EconomicMetricInput): EconomicMetricResult? {
        if (!input.revenue.isFinite() || input.revenue <= 0.0) return null
        if (!input.pickupDistanceKm.isFinite() || input.pickupDistanceKm < 0.0) return null
        if (!input.tripDistanceKm.isFinite() || input.tripDistanceKm < 0.0) return null
        // A zero on any single leg is allowed; only the combined totals must be positive.
        if (input.pickupMinutes < 0 || input.tripMinutes < 0) return null

        val totalDistanceKm = input.pickupDistanceKm + input.tripDistanceKm
        val totalTimeMinutes = input.pickupMinutes + input.tripMinutes
        if (!totalDistanceKm.isFinite() || totalDistanceKm <= 0.0) return null
        if (totalTimeMinutes <= 0) return null

        return EconomicMetricResult(
            revenue = input.revenue,
            totalDistanceKm = totalDistanceKm,
            totalTimeMinutes = totalTimeMinutes,
            valuePerKm = input.revenue / totalDistanceKm,
            valuePerHour = (input.revenue * 60.0) / totalTimeMinutes,
        )
    }
}
