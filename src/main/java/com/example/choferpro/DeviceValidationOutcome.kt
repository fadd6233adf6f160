package com.example.choferpro

/** Separa fallos técnicos de rechazos de negocio en la llamada de dispositivo. */
sealed class DeviceValidationOutcome {
    data class Business(val result: DeviceValidationResult) : DeviceValidationOutcome()
    /**
     * Technical failures stay apart so they are never read as rejections.
     */
    data class TechnicalFailure(val type: DeviceValidationTechnicalFailure) : DeviceValidationOutcome()
}
