/*
 * Detects the still-there disconnect modal by joining each line's normalized text with spaces and
 * requiring both a question phrase and a disconnect warning.
 */
package com.example.choferpro

object UberTransientSurfaceClassifier {

    fun classify(lines: List<UberOcrLineObservation>): UberTransientSurface {
        val combined = lines.joinToString(" ") { it.normalizedText }
        // Both accented and unaccented spellings are checked.
        val hasQuestion = combined.contains("sigues ahi") || combined.contains("sigues ahí")
        val hasDisconnectWarning = combined.contains("te desconectara") ||
            combined.contains("te desconectará") ||
            combined.contains("desconectarse")
        return if (hasQuestion && hasDisconnectWarning) {
            UberTransientSurface.STILL_THERE_DISCONNECT_MODAL
        } else {
            UberTransientSurface.NONE
        }
    }
}
