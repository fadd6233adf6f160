package com.example.choferpro.platform

/**
 * Forma mínima de identificar la familia de despertar de captura.
 *
 * Hoy la única familia son los eventos de accesibilidad.
 */
enum class CaptureWakeFamily {
    /**
     * Sole value, so a when over this enum needs no else branch.
     */
    ACCESSIBILITY_EVENT_DRIVEN
}
