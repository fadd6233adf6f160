/*
 * Decides whether a distance read without a decimal separator should be divided by ten. It checks
 * the average speed over the segment's time against the 160 km/h ceiling, and returns both speeds
 * so callers can inspect the decision.
 */
package com.example.choferpro

/**
 * Repara unidades como 308 -> 30.8 solo cuando la distancia y el tiempo del mismo tramo
 * generan una velocidad media claramente imposible.
 */
object DistanceDecimalRecovery {
    const val VELOCIDAD_MEDIA_MAX_RECUPERABLE_KMH = 160.0

    data class Result(
        val distanceKm: Double,
        val recovered: Boolean,
        val rawSpeedKmh: Double? = null,
        val correctedSpeedKmh: Double? = null
    )

    fun recover(rawDistanceKm: Double, hadDecimalSeparator: Boolean, segmentTimeMin: Int?): Result {
        /**
         * The raw value is returned unchanged if it had a separator, is under 10, is not finite,
         * or has no positive time.
         */
        if (
            hadDecimalSeparator ||
            !rawDistanceKm.isFinite() ||
            rawDistanceKm < 10.0 ||
            segmentTimeMin == null ||
            segmentTimeMin <= 0
        ) return Result(rawDistanceKm, recovered = false)

        val hours = segmentTimeMin / 60.0
        val rawSpeed = rawDistanceKm / hours
        if (!rawSpeed.isFinite() || rawSpeed <= VELOCIDAD_MEDIA_MAX_RECUPERABLE_KMH) {
            return Result(rawDistanceKm, recovered = false, rawSpeedKmh = rawSpeed)
        }

        /**
         * For example, 308 km in 20 min is 924 km/h, while 30.8 km gives 92.4 km/h, so the tenth
         * is accepted. If even the tenth is too fast, the raw value stays.
         */
        val corrected = rawDistanceKm / 10.0
        val correctedSpeed = corrected / hours
        return if (
            corrected.isFinite() &&
            corrected > 0.0 &&
            correctedSpeed.isFinite() &&
            correctedSpeed <= VELOCIDAD_MEDIA_MAX_RECUPERABLE_KMH
        ) {
            Result(
                distanceKm = corrected,
                recovered = true,
                rawSpeedKmh = rawSpeed,
                correctedSpeedKmh = correctedSpeed
            )
        } else {
            Result(rawDistanceKm, recovered = false, rawSpeedKmh = rawSpeed)
        }
    }
}
