/*
 * Rejects trip metrics with a duration outside 1–240 minutes, a negative or non-finite distance,
 * or an implied average speed above 250 km/h.
 */
package com.example.choferpro

object TravelMetricGuard {
    private const val MAX_SEGMENT_DURATION_MINUTES = 240
    private const val MAX_AVERAGE_SPEED_KMH = 250.0

    fun isPlausible(minutes: Int, distanceKm: Double): Boolean {
        if (minutes <= 0 || minutes > MAX_SEGMENT_DURATION_MINUTES ||
            !distanceKm.isFinite() || distanceKm < 0
        ) return false
        // For example, 30 minutes and 100 km gives 200 km/h and is accepted, while 130 km gives
        // 260 km/h and is rejected.
        val averageSpeed = distanceKm / (minutes / 60.0)
        return averageSpeed.isFinite() && averageSpeed <= MAX_AVERAGE_SPEED_KMH
    }
}
