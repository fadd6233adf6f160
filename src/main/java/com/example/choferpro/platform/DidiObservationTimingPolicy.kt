package com.example.choferpro.platform

/**
 * Política central de "timing" para Didi.
 */
object DidiObservationTimingPolicy {
    const val ANDROID_14_PLUS_PARSER_NO_CARD_RETRY_DELAY_MS = 500L

    /**
     * Núcleo de decisión por platform generation.
     *
     * - Android 12-13 y Legacy: no observa otra vez automáticamente después
     *   de un snapshot parser-no-card.
     * - Android 14+: sí observa una segunda vez.
     */
    fun resolve(policy: PlatformPolicy): DidiObservationTiming =
        when (policy.mediaProjectionGeneration) {
            // The only generation with a non-null delay, so the only one where
            // shouldRetryParserNoCard can be true.
            MediaProjectionGeneration.ANDROID_14_PLUS -> DidiObservationTiming(
                parserNoCardRetryDelayMs = ANDROID_14_PLUS_PARSER_NO_CARD_RETRY_DELAY_MS
            )
            // Null means no automatic second observation after a parser-no-card snapshot.
            MediaProjectionGeneration.ANDROID_12_13,
            MediaProjectionGeneration.LEGACY -> DidiObservationTiming(
                parserNoCardRetryDelayMs = null
            )
        }

    /**
     * Needs all three flags to agree and a non-null delay; below Android 14 the result is always
     * false.
     */
    fun shouldRetryParserNoCard(
        policy: PlatformPolicy,
        selectedDidi: Boolean,
        sourceEligible: Boolean,
        alreadyConsumed: Boolean
    ): Boolean =
        selectedDidi &&
            sourceEligible &&
            !alreadyConsumed &&
            resolve(policy).parserNoCardRetryDelayMs != null

    /**
     * Solo en Android 14+: con publicación real, detalle de Centro activo y
     * superficie todavía no identificada, la publicación vigente se invalida.
     */
    fun shouldInvalidateStalePublicationAfterCentroTransition(
        policy: PlatformPolicy,
        centroDetailActive: Boolean,
        surfaceUnknown: Boolean,
        hasPublishedOffer: Boolean
    ): Boolean =
        policy.mediaProjectionGeneration == MediaProjectionGeneration.ANDROID_14_PLUS &&
            centroDetailActive &&
            surfaceUnknown &&
            hasPublishedOffer
}
