/*
 * Builds one newline-terminated record of key=value fields in a fixed order. The ids are pulled
 * out of the free-form data text, with NA written for any id that is not found. The raw data goes
 * last with newlines turned into spaces, so each record stays on one line.
 */
package com.example.choferpro

import java.util.regex.Pattern

internal object BlackBoxRecordFormatter {
    /**
     * The leading start-or-whitespace group stops a key from matching inside a longer one, such as
     * xsessionId=.
     */
    private val sessionPattern = Pattern.compile("(?:^|\\s)sessionId=([^\\s]+)")
    private val evaluationPattern = Pattern.compile("(?:^|\\s)evaluationId=(-?\\d+)")
    private val timbrePattern = Pattern.compile("(?:^|\\s)timbreId=(-?\\d+)")
    /**
     * Accepts either idDiagnosticoOcr= or a bare id=. Because find is used, whichever appears
     * first in the data wins.
     */
    private val diagnosticPattern = Pattern.compile("(?:^|\\s)(?:idDiagnosticoOcr|id)=(-?\\d+)")

    fun format(wallTime: String, elapsedRealtimeMs: Long, event: String, data: String?): String {
        val safeData = data.orEmpty()
        val line = buildString {
            append("wallTime=").append(wallTime).append(' ')
            append("elapsedRealtimeMs=").append(elapsedRealtimeMs).append(' ')
            append("sessionId=").append(extract(sessionPattern, safeData) ?: "NA").append(' ')
            append("evaluationId=").append(extract(evaluationPattern, safeData) ?: "NA").append(' ')
            append("timbreId=").append(extract(timbrePattern, safeData) ?: "NA").append(' ')
            append("idDiagnosticoOcr=").append(extract(diagnosticPattern, safeData) ?: "NA").append(' ')
            append("event=").append(event).append(' ')
            // Only the three SURFACE_ events get a specific context; every other event gets
            // UNKNOWN.
            append("context=").append(contextFor(event))
            if (!safeData.isNullOrBlank()) {
                append(" data=").append(safeData.replace('\n', ' '))
            }
        }
        return "$line\n"
    }

    private fun extract(pattern: Pattern, data: String): String? {
        val matcher = pattern.matcher(data)
        return if (matcher.find()) matcher.group(1) else null
    }

    private fun contextFor(event: String): String =
        when (event) {
            "SURFACE_CENTRO_LIST" -> "CENTRO_LIST"
            "SURFACE_OTHER" -> "OTHER"
            "SURFACE_UNKNOWN" -> "UNKNOWN"
            else -> "UNKNOWN"
        }
}
