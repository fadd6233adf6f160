package com.example.choferpro.platform

/**
 * Timing de observación para Didi.
 */
data class DidiObservationTiming(
    /**
     * Delay para reintentar una lectura Didi que ya respondió un snapshot,
     * pero donde el parser no rescató ninguna card. `null` = sin reintento.
     */
    val parserNoCardRetryDelayMs: Long?
)
