package com.example.choferpro

/**
 * Bridge that queues a lab marker on the accessibility service and reports the outcome.
 */
internal object RichA11yLabSnapshotBridge {

    const val QUEUED = "QUEUED"
    const val DISABLED = "LAB_DISABLED"
    const val SERVICE_UNAVAILABLE = "SERVICE_NOT_CONNECTED"
    const val FAILED = "REQUEST_FAILED"

    fun request(
        enabled: Boolean,
        marker: RichA11yLabMarker,
        enqueueOnAccessibilityService: (RichA11yLabMarker) -> Boolean,
    ): String {
        // Checked before the callback, so a disabled lab never touches the service.
        if (!enabled) return DISABLED
        // Exceptions map to FAILED; a false return maps to SERVICE_UNAVAILABLE.
        return try {
            if (enqueueOnAccessibilityService(marker)) QUEUED else SERVICE_UNAVAILABLE
        } catch (_: Exception) {
            FAILED
        }
    }
}
