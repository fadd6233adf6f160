/*
 * Routes the process's diagnostic output through one owner: black-box events pass through a
 * failure boundary, evidence images go to an EvidenceRecorder whose own events loop back into
 * emit, and V2 telemetry goes to four producers. The producers are built lazily on first use and
 * cached in fields, while the session producer is rebuilt on every startSession. Telemetry
 * failures become black-box events that carry only the exception class name. The black-box session
 * calls hand back a Result, and evidence failures are dropped. close() is idempotent, and after it
 * emit stops forwarding.
 */
package com.example.choferpro

import android.content.Context
import android.graphics.Bitmap

/**
 * Propietario del ciclo de vida de observabilidad dentro del proceso.
 * Compone caja negra, telemetría V2 y recorder de evidencia.
 */
class ObservabilityOwner(
    context: Context,
    evidenceEnabled: Boolean = BuildConfig.DEBUG
) : AutoCloseable {
    /**
     * Holding the application context rather than the one passed in keeps the owner from retaining
     * a shorter-lived Activity or Service context.
     */
    private val appContext: Context = context.applicationContext
    /**
     * Any exception from CajaNegraDiagnostica.registrar is absorbed by the boundary, so emit never
     * throws from the write; once the boundary is closed it also drops events.
     */
    private val blackBoxSink = ObservationFailureBoundary { event, details ->
        CajaNegraDiagnostica.registrar(appContext, event, details)
    }
    /**
     * The recorder reports through this owner's emit, so its events share the closed check and the
     * boundary's error absorption.
     */
    private val evidenceRecorder = EvidenceRecorder(
        context = appContext,
        sink = { event, details -> emit(event, details) },
        enabled = evidenceEnabled
    )

    /**
     * Producers are created on first use and released in close(); a replaced session producer is
     * released when startSession replaces it.
     */
    private var sessionProducer: TelemetryV2SessionProducer? = null
    private var evaluationProducer: TelemetryV2EvaluationProducer? = null
    private var healthProducer: TelemetryV2HealthProducer? = null
    private var travelProducer: TelemetryV2TravelProducer? = null
    private var closed = false

    fun emit(event: String, details: String? = null) {
        if (closed) return
        blackBoxSink.emit(event, details)
    }

    fun startBlackBoxSession(): Result<Unit> = runCatching {
        CajaNegraDiagnostica.marcarInicioSesion(appContext)
    }

    /**
     * The destroy event is registered before the session end is marked; if registrar throws,
     * runCatching returns the failure and the end marker is never written.
     */
    fun finishBlackBoxSession(): Result<Unit> = runCatching {
        CajaNegraDiagnostica.registrar(appContext, "BURBUJA_SERVICE_DESTROY")
        CajaNegraDiagnostica.marcarFinSesion(appContext)
    }

    fun recordEvidence(
        identity: AuditImageIdentity,
        source: Bitmap,
        kind: String,
        fileName: String,
        auditIdentity: String
    ) {
        // The recorder's outcome and any exception are discarded here; nothing is emitted on
        // failure.
        runCatching {
            evidenceRecorder.record(
                identity = identity,
                source = source,
                kind = kind,
                fileName = fileName,
                auditIdentity = auditIdentity
            )
        }
    }

    fun startSession(blackBoxSessionId: String? = null): TelemetryV2SessionHandle? {
        val result = runCatching {
            // Every call builds a new producer and replaces the stored one, which is closed first.
            // closeSession acts on the most recent one.
            val producer = TelemetryV2SessionProducer(appContext)
            // The new producer is built first, so if its constructor throws the old one stays
            // stored and open; a failing close of the old one is ignored.
            sessionProducer?.let { runCatching { it.close() } }
            sessionProducer = producer
            // If this throws, the new producer is already stored, so a later closeSession targets
            // it even though no handle was returned.
            producer.startSession(blackBoxSessionId = blackBoxSessionId)
        }
        result.exceptionOrNull()?.let { error ->
            emit("TELEMETRY_V2_SESSION_START_FAILED", "exception=${error.javaClass.simpleName}")
        }
        return result.getOrNull()
    }

    fun closeSession(handle: TelemetryV2SessionHandle?) {
        if (handle == null) return
        runCatching {
            // With no stored producer, the safe call skips the close silently and emits nothing.
            sessionProducer?.closeSession(
                sessionId = handle.sessionId,
                startedAt = handle.startedAt,
                blackBoxSessionId = handle.blackBoxSessionId
            )
        }.onFailure { error ->
            emit("TELEMETRY_V2_SESSION_CLOSE_FAILED", "exception=${error.javaClass.simpleName}")
        }
    }

    fun enqueueEvaluation(
        sessionId: String,
        evaluationId: Long,
        platform: String,
        surface: String?,
        outcome: String,
        reasonCode: String?,
        parserState: String?,
        economyState: String?,
        publicationState: String?,
        bubbleShown: Boolean,
        dedupBlocked: Boolean?,
        blackBoxSessionId: String? = null,
        captureState: String? = null,
        captureDurationMs: Long? = null,
        ocrState: String? = null,
        ocrDurationMs: Long? = null,
        totalLatencyMs: Long? = null,
        lifeUniqueBlocked: Boolean? = null,
        travelClientId: String? = null
    ): Boolean = runCatching {
        // If the constructor throws, the field stays null and the next call tries to build it
        // again.
        val producer = evaluationProducer ?: TelemetryV2EvaluationProducer(appContext).also {
            evaluationProducer = it
        }
        producer.enqueue(
            sessionId = sessionId,
            evaluationId = evaluationId,
            platform = platform,
            surface = surface,
            outcome = outcome,
            reasonCode = reasonCode,
            parserState = parserState,
            economyState = economyState,
            publicationState = publicationState,
            bubbleShown = bubbleShown,
            dedupBlocked = dedupBlocked,
            blackBoxSessionId = blackBoxSessionId,
            captureState = captureState,
            captureDurationMs = captureDurationMs,
            ocrState = ocrState,
            ocrDurationMs = ocrDurationMs,
            totalLatencyMs = totalLatencyMs,
            lifeUniqueBlocked = lifeUniqueBlocked,
            travelClientId = travelClientId
        )
        true
    }.onFailure { error ->
        emit("TELEMETRY_V2_EVALUATION_ENQUEUE_FAILED", "exception=${error.javaClass.simpleName}")
        // onFailure is inline, so this return leaves enqueueEvaluation with false; getOrDefault
        // below is reached only on success, where it yields true.
        return false
    }.getOrDefault(false)

    fun enqueueHealth(
        sessionId: String,
        reason: String,
        snapshot: String,
        blackBoxSessionId: String? = null
    ): Boolean = runCatching {
        val producer = healthProducer ?: TelemetryV2HealthProducer(appContext).also {
            healthProducer = it
        }
        producer.enqueue(
            sessionId = sessionId,
            reason = reason,
            snapshot = snapshot,
            blackBoxSessionId = blackBoxSessionId
        )
        true
    }.onFailure { error ->
        emit("TELEMETRY_V2_HEALTH_ENQUEUE_FAILED", "exception=${error.javaClass.simpleName}")
        return false
    }.getOrDefault(false)

    fun enqueueTravel(
        sessionId: String,
        evaluationId: Long,
        data: Map<String, Any?>,
        platform: String,
        surface: String?,
        blackBoxSessionId: String? = null
    ): Boolean = runCatching {
        val producer = travelProducer ?: TelemetryV2TravelProducer(appContext).also {
            travelProducer = it
        }
        producer.enqueue(
            sessionId = sessionId,
            evaluationId = evaluationId,
            datosViaje = data,
            platform = platform,
            surface = surface,
            blackBoxSessionId = blackBoxSessionId
        )
        true
    }.onFailure { error ->
        emit("TELEMETRY_V2_TRAVEL_ENQUEUE_FAILED", "exception=${error.javaClass.simpleName}")
        return false
    }.getOrDefault(false)

    override fun close() {
        if (closed) return
        closed = true
        // closed is already true, so events the recorder emits while it closes are dropped by
        // emit.
        blackBoxSink.close()
        evidenceRecorder.close()
        // Each producer close is wrapped on its own so one failure does not keep the others from
        // closing.
        runCatching { sessionProducer?.close() }
        runCatching { evaluationProducer?.close() }
        runCatching { healthProducer?.close() }
        runCatching { travelProducer?.close() }
        // Dropping the references means the lazy-init checks never hand back a closed producer.
        sessionProducer = null
        evaluationProducer = null
        healthProducer = null
        travelProducer = null
    }
}
