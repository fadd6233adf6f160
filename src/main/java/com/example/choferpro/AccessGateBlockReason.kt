package com.example.choferpro

/** Razón de bloqueo del Acceso Gate. */
enum class AccessGateBlockReason {
    /** La clave del dispositivo no está disponible. */
    DEVICE_KEY_UNAVAILABLE,

    // Entitlement
    /** Revocado. */
    ENTITLEMENT_REVOKED,

    /** Vencido. */
    ENTITLEMENT_EXPIRED,

    /** No encontrado. */
    ENTITLEMENT_NOT_FOUND,

    /** Respuesta inválida. */
    ENTITLEMENT_INVALID,

    /** Fallo de red. */
    ENTITLEMENT_NETWORK,

    // Dispositivo
    /** Se requiere cambio de dispositivo. */
    DEVICE_CHANGE_REQUIRED,

    /** Dispositivo revocado. */
    DEVICE_REVOKED,

    /** Fallo técnico de red al verificar el dispositivo. */
    DEVICE_TECHNICAL_NETWORK,

    /** Fallo técnico interno al verificar el dispositivo. */
    DEVICE_TECHNICAL_INTERNAL,

    /** Fallo técnico no identificado al verificar el dispositivo. */
    DEVICE_TECHNICAL_UNKNOWN

}
