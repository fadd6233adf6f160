/*
 * Capture UI state as one of three constants: NO_INICIADA, ACTIVA or INTERRUMPIDA.
 */
package com.example.choferpro

enum class CaptureUiState {
    NO_INICIADA,
    ACTIVA,
    INTERRUMPIDA,
}
