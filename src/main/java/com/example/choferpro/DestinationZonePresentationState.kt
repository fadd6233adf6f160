/*
 * Remembers the last non-blank text and color resolved for an offer, keyed by signature and
 * appearance generation, so a later blank text for the same offer reuses it while any other change
 * clears it.
 */
package com.example.choferpro

internal class DestinationZonePresentationState {
    data class Value(val text: String, val color: String)

    private var liveSignature: String? = null
    private var liveAppearanceGeneration: Long? = null
    private var liveValue: Value? = null

    fun resolve(
        signature: String,
        appearanceGeneration: Long,
        text: String?,
        color: String,
        confirmedOutsideCaba: Boolean = false
    ): Value? {
        if (confirmedOutsideCaba) {
            clear()
            return null
        }

        val sameSignature = liveSignature == signature
        val sameOffer = sameSignature && liveAppearanceGeneration == appearanceGeneration

        if (!text.isNullOrBlank()) {
            liveSignature = signature
            liveAppearanceGeneration = appearanceGeneration
            liveValue = Value(text, color)
            return liveValue
        }

        // Example: after resolve("s", 3, "Palermo", c), a call resolve("s", 3, null, c) returns
        // the Palermo value, but resolve("s", 4, null, c) clears and returns null.
        if (sameOffer) return liveValue

        clear()
        return null
    }

    fun clear() {
        liveSignature = null
        liveAppearanceGeneration = null
        liveValue = null
    }
}
