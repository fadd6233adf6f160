package com.example.choferpro.platform

/**
 * Señal que pidió observar el árbol de accesibilidad.
 *
 * Formaliza de dónde vienen los despertares que entran a cada política.
 */
enum class CaptureWakeOrigin {
    DIDI_A11Y_SIGNATURE,
    DIDI_TEXT_SIGNATURE,
    DIDI_VISIBLE,
    /**
     * ObservationIntentArbiter gives this origin PARSER_RETRY_TTL_MS; every other origin uses
     * ttlMs.
     */
    DIDI_PARSER_RETRY,
    UBER_A11Y,
    PERIODIC,
    STABLE_OCR_RESCUE
}
