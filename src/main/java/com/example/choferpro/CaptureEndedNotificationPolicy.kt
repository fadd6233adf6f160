package com.example.choferpro

/**
 * Reglas para decidir si se publica el aviso de fin de captura, si se recupera una sesión
 * ausente o si se vuelve a pedir el consentimiento.
 */
object CaptureEndedNotificationPolicy {
    fun shouldPublish(
        sessionWasActive: Boolean,
        manualStop: Boolean,
        projectionStopped: Boolean
    ): Boolean = sessionWasActive && !manualStop && projectionStopped

    fun shouldRecoverMissingSession(
        operationalEvent: Boolean,
        captureActive: Boolean,
        sessionState: MediaProjectionSessionState
    ): Boolean = operationalEvent && !captureActive && sessionState == MediaProjectionSessionState.NO_SESSION

    fun shouldRequestConsent(
        fromNotification: Boolean,
        captureActive: Boolean,
        lastSessionEnded: Boolean
    ): Boolean = fromNotification && !captureActive && lastSessionEnded
}
