package com.example.choferpro

/**
 * Lab marker; its serialized form is tagged source=ADB_LAB with functionalEffect=NONE.
 */
data class RichA11yLabMarker(
    val labRunId: String,
    val sampleId: String,
    val surfaceLabel: String,
    val deviceElapsedRealtimeMs: Long,
    val deviceWallTimeMs: Long
) {
    /**
     * Fields are joined by spaces and not escaped; create() keeps the ids to letters, digits, '_'
     * and '-', so each one stays a single token.
     */
    fun serialize(): String =
        "labRunId=$labRunId sampleId=$sampleId surfaceLabel=$surfaceLabel deviceElapsedRealtimeMs=$deviceElapsedRealtimeMs deviceWallTimeMs=$deviceWallTimeMs source=ADB_LAB functionalEffect=NONE"
}
