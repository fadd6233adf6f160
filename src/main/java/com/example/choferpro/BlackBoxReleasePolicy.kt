/*
 * Decides which events are kept in release builds and cuts their detail text down to fields whose
 * keys are on an allowlist.
 */
package com.example.choferpro

internal object BlackBoxReleasePolicy {
    private val lifecycleEvents = setOf(
        "BURBUJA_SERVICE_START",
        "BURBUJA_SERVICE_DESTROY",
        "MEDIAPROJECTION_INICIADA",
        "MEDIAPROJECTION_FINALIZADA",
        "IMAGEREADER_LISTO",
        "VIRTUALDISPLAY_LISTO",
        "OVERLAY_ADD_VIEW_FAILURE",
        "MEDIA_PROJECTION_BOOTSTRAP_ERROR",
        "MEDIA_PROJECTION_BOOTSTRAP_RECHAZADO",
        "MEDIA_PROJECTION_RECOVERY_REQUIRED",
        "CAPTURA_SIN_IMAGEN",
        "CAPTURA_COALESCED",
        "VISUAL_FIRST_CARD_ON",
        "VISUAL_FIRST_CARD_OFF",
        "UBER_PUBLICATION_FAILED",
        "DIDI_PUBLICATION_FAILED"
    )

    private val safeDetailKeys = setOf(
        "reason",
        "source",
        "stage",
        "origin",
        "decision",
        "failureStage",
        "exceptionClass",
        "elapsedRealtimeMs",
        "count",
        "droppedTotal"
    )

    /**
     * SESSION START and SESSION END are case-sensitive substrings that include the space. FAIL,
     * ERROR and RECOVERY_REQUIRED match anywhere in the name, ignoring case.
     */
    fun shouldPersistInRelease(event: String): Boolean =
        event.contains("SESSION START") ||
            event.contains("SESSION END") ||
            event in lifecycleEvents ||
            event.contains("FAIL", ignoreCase = true) ||
            event.contains("ERROR", ignoreCase = true) ||
            event.contains("RECOVERY_REQUIRED", ignoreCase = true)

    fun sanitizeReleaseDetails(details: String?): String? {
        if (details.isNullOrBlank()) return null
        // Splits on whitespace and keeps a field only if the text before its first = is an allowed
        // key; a field with no = gets an empty key and is dropped. For example, "reason=x user=y
        // count=2" becomes "reason=x count=2". A value containing spaces is split, so only its
        // first word survives.
        val safeFields = details.split(Regex("\\s+")).filter { field ->
            field.substringBefore('=', "") in safeDetailKeys
        }
        return safeFields.joinToString(" ").ifBlank { null }
    }
}
