/*
 * Turns a flat map of evaluation pipeline state strings into a typed telemetry record. fromState
 * reads fixed keys and drops blank or "NA" values through presentOrNull. It turns missing or
 * unparsable numbers, and booleans other than exactly "true" or "false", into null. It derives the
 * outcome and the bubble flag from the publication result and the first stop reason.
 */
@file:JvmName("EvaluationTelemetrySnapshotKt")

package com.example.choferpro

internal data class EvaluationTelemetrySnapshot(
    val captureState: String?,
    val ocrState: String?,
    val parserState: String?,
    val economyState: String?,
    val publicationState: String?,
    val outcome: String,
    val reasonCode: String?,
    val bubbleShown: Boolean,
    val dedupBlocked: Boolean?,
    val lifeUniqueBlocked: Boolean?,
    val totalLatencyMs: Long? = null,
    val captureDurationMs: Long? = null,
    val ocrDurationMs: Long? = null,
    val travelClientId: String? = null
) {
    companion object {
        fun fromState(state: Map<String, String?>): EvaluationTelemetrySnapshot {
            val publication = state["publicationOutcome"].presentOrNull()
            val reason = state["firstStopReason"].presentOrNull()
            // Only the exact value "SHOWN" counts, so any other publication state, including null,
            // leaves bubbleShown false.
            val bubbleShown = publication == "SHOWN"
            return EvaluationTelemetrySnapshot(
                captureState = state["captureState"].presentOrNull(),
                ocrState = state["ocrState"].presentOrNull(),
                parserState = state["parserOutcome"].presentOrNull(),
                economyState = state["economyOutcome"].presentOrNull(),
                publicationState = publication,
                outcome = when {
                    // A shown bubble takes priority over a stop reason: publication "SHOWN" with
                    // reason "X" still yields PUBLISHED, while reasonCode keeps "X".
                    bubbleShown -> "PUBLISHED"
                    // Otherwise any present reason gives STOPPED, and with neither the outcome is
                    // COMPLETED.
                    reason != null -> "STOPPED"
                    else -> "COMPLETED"
                },
                reasonCode = reason,
                bubbleShown = bubbleShown,
                dedupBlocked = state["dedupBlocked"]?.toBooleanStrictOrNull(),
                lifeUniqueBlocked = state["lifeUniqueBlocked"]?.toBooleanStrictOrNull(),
                totalLatencyMs = state["totalLatencyMs"]?.toLongOrNull(),
                captureDurationMs = state["captureDurationMs"]?.toLongOrNull(),
                ocrDurationMs = state["ocrDurationMs"]?.toLongOrNull(),
                travelClientId = state["travelClientId"].presentOrNull()
            )
        }
    }
}

// Devuelve null si el valor está vacío o es el marcador "NA".
internal fun String?.presentOrNull(): String? =
    takeUnless { it.isNullOrBlank() || it == "NA" }
