/*
 * Pure decision functions for the screen-capture session: the button state shown to the user, the
 * kind of an incoming service intent, and whether a session bootstrap may begin.
 */
package com.example.choferpro

internal object MediaProjectionSessionPolicy {

    fun uiState(
        capturaOperativa: Boolean,
        ultimaSesionTerminada: Boolean,
    ): CaptureUiState = when {
        // Running capture wins over the ended flag: uiState(true, true) gives ACTIVA.
        capturaOperativa -> CaptureUiState.ACTIVA
        ultimaSesionTerminada -> CaptureUiState.INTERRUMPIDA
        else -> CaptureUiState.NO_INICIADA
    }

    fun classify(
        action: String?,
        bootstrapAction: String,
        operationalActions: Set<String>,
    ): MediaProjectionIntentKind = when {
        action == bootstrapAction -> MediaProjectionIntentKind.SESSION_BOOTSTRAP
        action != null && action in operationalActions -> MediaProjectionIntentKind.OPERATIONAL_EVENT
        else -> MediaProjectionIntentKind.UNKNOWN
    }

    /**
     * A bootstrap is allowed only from NO_SESSION, with an OK result and projection data both
     * present.
     */
    fun canBeginBootstrap(
        state: MediaProjectionSessionState,
        resultCodeIsOk: Boolean,
        hasProjectionData: Boolean,
    ): Boolean =
        state == MediaProjectionSessionState.NO_SESSION &&
            resultCodeIsOk &&
            hasProjectionData

    fun onProjectionStopped(): MediaProjectionSessionState =
        MediaProjectionSessionState.SESSION_ENDED
}
