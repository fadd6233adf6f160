package com.example.choferpro

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import java.util.UUID

/**
 * Accessibility observer for DiDi, Uber and navigation app windows. It logs window telemetry,
 * tracks whether DiDi is in front, and sends wake or scan intents to BurbujaService. All callbacks
 * and posted work run on the main looper, so the mutable fields below are only touched from that
 * thread.
 */
class ChoferAccessibilityService : AccessibilityService() {

    /**
     * Starts at 0, so the first immediate scan is allowed once elapsedRealtime reaches 1,500 ms.
     * Until any scan is requested, the logged delta is the time since boot.
     */
    private var ultimaSolicitudEscaneoMs = 0L
    private var ultimaTelemetriaMs = 0L
    private var ultimaFirmaTelemetria = ""
    /**
     * Set only by comunicarEntradaADidi and cleared only by comunicarSalidaDeDidi. The entry
     * intents are therefore sent once per DiDi visit.
     */
    private var didiConfirmadoVisible = false
    private var contentEventsSuprimidos = 0L
    private var ultimoPaqueteNavegacion: String? = null
    private var ultimaNavegacionObservadaMs = Long.MIN_VALUE
    private var ultimaSolicitudOverlayNavegacionMs = -COOLDOWN_OVERLAY_NAVEGACION_MS
    private var ultimoUberWakeProgramadoMs: Long? = null
    /**
     * True from the moment an Uber wake is posted until its runnable runs or onDestroy clears the
     * handler. While true, UberPassiveWakePolicy is told a wake is already pending.
     */
    private var uberWakeScheduled = false

    companion object {
        const val ACCION_DIDI_VISIBLE = "date.choferpro.nextlab.lab.DIDI_VISIBLE"
        const val ACCION_DIDI_NO_VISIBLE = "date.choferpro.nextlab.lab.DIDI_NO_VISIBLE"
        const val EXTRA_ENTRADA_DIDI = "extra_entrada_didi"
        const val ACCION_TIMBRE_A11Y = "date.choferpro.nextlab.lab.TIMBRE_A11Y"
        const val EXTRA_TIMBRE_A11Y_ID = "extra_timbre_a11y_id"
        const val ACCION_UBER_PASSIVE_WAKE = "date.choferpro.nextlab.lab.UBER_PASSIVE_WAKE"
        const val EXTRA_UBER_CAPTURE_ID = "extra_uber_capture_id"
        /**
         * A repeat of the same telemetry signature within this many ms of the last logged one is
         * suppressed.
         */
        private const val VENTANA_DEDUP_TELEMETRIA_MS = 1_000L
        private const val COOLDOWN_ESCANEO_INMEDIATO_MS = 1_500L
        private const val COOLDOWN_OVERLAY_NAVEGACION_MS = 1_500L
        private const val VENTANA_NAVEGACION_RECIENTE_MS = 10_000L
        /**
         * Subtree events within 500 ms of the last observed timbre, 500 included, are coalesced
         * instead of starting a new timbre.
         */
        private const val VENTANA_COALESCING_TIMBRE_MS = 500L
        private const val RETARDO_MADURACION_TIMBRE_MS = 500L
        private const val TAG_A11Y_TRIGGER_LAB = "CHOFERPRO_A11Y_TRIGGER_LAB"

        private const val PACKAGE_DIDI_DRIVER = "com.didiglobal.driver"
        private const val PACKAGE_DIDI_LAB = "com.choferpro.lab.didi"

        /**
         * Read through the companion accessors, possibly from other threads, so writes must be
         * visible without locking. Null while the service is not connected.
         */
        @Volatile
        private var instanciaDiagnostica: ChoferAccessibilityService? = null

        /**
         * Returns serviceUnavailable when no connected instance exists. Otherwise it reads the
         * active root on that instance.
         */
        internal fun obtenerRootActivoDiagnostico(ahoraMs: Long): ForegroundRootSnapshot {
            val servicioActual = instanciaDiagnostica ?: return ForegroundRootSnapshot.serviceUnavailable(ahoraMs)
            return servicioActual.leerRootActivoDiagnostico(ahoraMs)
        }

        internal fun obtenerPaqueteNavegacionVisible(): String? {
            return instanciaDiagnostica?.buscarPaqueteNavegacionVisible()
        }

        internal fun solicitarSnapshotRichPorMarker(marker: RichA11yLabMarker): Boolean {
            // Ruta inerte: no se encola ninguna captura.
            return false
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        // Published only after super has run, so companion callers never see a service that is
        // still connecting.
        instanciaDiagnostica = this
    }

    override fun onDestroy() {
        // Drops any pending timbre or Uber wake so no intent is sent after destruction. The flag
        // is reset because its runnable will never run.
        a11yWakeHandler.removeCallbacksAndMessages(null)
        uberWakeScheduled = false
        // Clears the reference only if it still points here, so a newer connected instance is not
        // cleared by an older one being destroyed.
        if (instanciaDiagnostica == this) {
            instanciaDiagnostica = null
        }
        super.onDestroy()
    }

    private fun encolarSnapshotRichPorMarker(marker: RichA11yLabMarker): Boolean {
        // Intencionalmente inerte: no ejecuta captura.
        return false
    }

    private fun capturarSnapshotRichPorMarker(marker: RichA11yLabMarker) {
        // Solo un root disponible pasa a la captura completa; el resto se registra como intento.
        val observerStartedNs = System.nanoTime()
        val acceptedMonotonicMs = SystemClock.elapsedRealtime()
        val rootStartedNs = System.nanoTime()
        var root: AccessibilityNodeInfo? = null
        // Once the root has been passed to the collector, the collector owns it. The finally block
        // then must not recycle it.
        var rootOwnershipTransferred = false
        try {
            root = try {
                rootInActiveWindow
            } catch (e: Exception) {
                registrarResultadoMarkerRich(
                    marker = marker,
                    outcome = "ROOT_QUERY_FAILED",
                    activeRootPackage = null,
                    detail = e.javaClass.simpleName
                )
                return
            }
            // Covers both the rootInActiveWindow call and the packageName read. Both are
            // binder-backed accessibility calls.
            var rootQueryDurationNs = System.nanoTime() - rootStartedNs
            val activeRootPackage = try {
                val propertyStartedNs = System.nanoTime()
                val observedPackage = root?.packageName?.toString()
                rootQueryDurationNs += System.nanoTime() - propertyStartedNs
                observedPackage
            } catch (e: Exception) {
                registrarResultadoMarkerRich(
                    marker = marker,
                    outcome = "ROOT_QUERY_FAILED",
                    activeRootPackage = null,
                    detail = e.javaClass.simpleName
                )
                // The root may already be non-null here and has not been transferred, so the
                // finally block recycles it.
                return
            }
            val rootAvailable = root != null
            val rootDecision = RichA11yLabSnapshotRootPolicy.classify(rootAvailable, activeRootPackage)
            if (rootDecision != "ROOT_AVAILABLE") {
                val retryTransaction = richAccessibilitySnapshotCollector.captureMarkerAttempt(
                    marker = marker,
                    root = root,
                    rootQueryDurationNs = rootQueryDurationNs,
                    acceptedMonotonicMs = acceptedMonotonicMs,
                    observerStartedNs = observerStartedNs,
                    activeRootPackage = activeRootPackage
                )
                // A null root hands nothing to the collector, so ownership counts as transferred
                // only for a non-null root.
                rootOwnershipTransferred = root != null
                // Nulled right after the handoff so no later path here can touch a node the
                // collector now owns.
                root = null
                registrarResultadoMarkerRich(
                    marker = marker,
                    outcome = retryTransaction.outcome,
                    activeRootPackage = retryTransaction.observedPackage
                )
                return
            }

            // Throws if the root is null. The exception is then logged as MARKER_DRIVEN_FAILED,
            // and nothing needs recycling because ownership is not yet set.
            val requiredRoot = requireNotNull(root)
            // Set before the call so that a throwing collector still leaves recycling to the
            // collector.
            rootOwnershipTransferred = true
            val captureTransaction = richAccessibilitySnapshotCollector.captureMarkerDrivenProfiled(
                marker = marker,
                root = requiredRoot,
                rootQueryDurationNs = rootQueryDurationNs,
                activeRootPackage = activeRootPackage.orEmpty(),
                acceptedMonotonicMs = acceptedMonotonicMs,
                startedNs = observerStartedNs
            )
            root = null
            // The root already belongs to the collector, so only the failure is logged here.
            if (captureTransaction == null) {
                registrarResultadoMarkerRich(
                    marker = marker,
                    outcome = "COLLECTOR_FAILED",
                    activeRootPackage = activeRootPackage
                )
                return
            }
            CajaNegraDiagnostica.registrarLaboratorio(
                this,
                "LAB_MARKER_DRIVEN_ROOT",
                "${markerRichIdentity(marker)} outcome=ROOT_AVAILABLE package=${activeRootPackage ?: "NA"}"
            )
            CajaNegraDiagnostica.registrarLaboratorio(
                this,
                "A11Y_RICH_SNAPSHOT",
                captureTransaction.snapshot.serialize()
            )
            // Measured after the snapshot entry is written, so the total includes that logging. It
            // overrides the collector's own observerTotalDurationNs.
            val totalNs = System.nanoTime() - observerStartedNs
            CajaNegraDiagnostica.registrarLaboratorio(
                this,
                "A11Y_RICH_PROFILE",
                captureTransaction.profile.copy(observerTotalDurationNs = totalNs).serialize()
            )
        } catch (e: Exception) {
            registrarResultadoMarkerRich(
                marker = marker,
                outcome = "MARKER_DRIVEN_FAILED",
                activeRootPackage = null,
                detail = e.javaClass.simpleName
            )
        } finally {
            if (!rootOwnershipTransferred) {
                try {
                    root?.recycle()
                } catch (_: Exception) {
                }
            }
        }
    }

    private fun registrarResultadoMarkerRich(
        marker: RichA11yLabMarker,
        outcome: String,
        activeRootPackage: String?,
        detail: String? = null
    ) {
        // Logging failures are swallowed because this is called from catch blocks too. An
        // exception here would escape capturarSnapshotRichPorMarker.
        try {
            CajaNegraDiagnostica.registrarLaboratorio(
                this,
                "LAB_MARKER_DRIVEN_RESULT",
                "${markerRichIdentity(marker)} outcome=$outcome package=${activeRootPackage ?: "NA"} detail=${detail ?: "NA"}"
            )
        } catch (_: Exception) {
        }
    }

    private fun markerRichIdentity(marker: RichA11yLabMarker): String =
        "labRunId=${marker.labRunId} sampleId=${marker.sampleId} " +
            "surfaceLabel=${marker.surfaceLabel} markerElapsedRealtimeMs=${marker.deviceElapsedRealtimeMs}"

    /**
     * NONE continues normal processing. OBSERVED schedules a delayed timbre wake and ends
     * processing of the event. COALESCED ends processing without any wake.
     */
    private enum class TimbreA11yDisposition {
        NONE,
        OBSERVED,
        COALESCED
    }

    private var ultimoA11yEventId: Long? = null
    private var siguienteA11yEventId = 0L
    private var ultimoTimbreA11yMs = Long.MIN_VALUE
    private var siguienteTimbreA11yId = 0L
    private var eventosTimbreCoalescidos = 0L
    private var timbreA11yIdActivo: Long? = null
    private val richAccessibilitySnapshotCollector = RichAccessibilitySnapshotCollector()
    private var pendingRichAccessibilityProfile: RichAccessibilityProfile? = null

    private val a11yWakeHandler = Handler(Looper.getMainLooper())

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        // Cleared both before and after, even when processing throws, so no profile survives from
        // one event into the next.
        pendingRichAccessibilityProfile = null
        try {
            procesarEventoAccessibility(event)
        } finally {
            pendingRichAccessibilityProfile = null
        }
    }

    private fun esPackageDiDi(packageName: String?): Boolean {
        return packageName == PACKAGE_DIDI_DRIVER || packageName == PACKAGE_DIDI_LAB
    }

    private fun procesarEventoAccessibility(event: AccessibilityEvent) {
        val packageName = event.packageName?.toString()
        // Remembers the last navigation app seen and when. The overlay scan may use it for up to
        // 10 s after it leaves the window list.
        if (ExternalForegroundRecoveryPolicy.isSupportedNavigationPackage(packageName)) {
            ultimoPaqueteNavegacion = packageName
            ultimaNavegacionObservadaMs = SystemClock.elapsedRealtime()
        }
        registrarTelemetriaDeVentana(event, packageName)
        registrarEventoA11yLab(event, packageName)
        // Runs independently of the DiDi path; an Uber event never returns early here.
        if (UberPassiveWakePolicy.acceptsEvent(packageName, event.eventType)) {
            manejarEventoUberPasivo(event)
        }
        val timbreA11yDisposition = registrarTimbreA11yLab(event, packageName)
        when (timbreA11yDisposition) {
            TimbreA11yDisposition.OBSERVED -> {
                // Timbre ids start at 1 and grow only on OBSERVED.
                siguienteTimbreA11yId += 1L
                val timbreId = siguienteTimbreA11yId
                timbreA11yIdActivo = timbreId
                CajaNegraDiagnostica.registrar(
                    this,
                    "TIMBRE_A11Y_OBSERVADO",
                    "timbreId=$timbreId a11yEventId=${ultimoA11yEventId ?: -1} eventType=${event.eventType} contentChangeTypes=${event.contentChangeTypes} package=$packageName class=${event.className ?: "NA"} windowId=${event.windowId} sourceDesc=${if (packageName == PACKAGE_DIDI_LAB) event.source?.run { contentDescription.also { recycle() } } ?: "NA" else "NA"}"
                )
                android.util.Log.d(TAG_A11Y_TRIGGER_LAB, "TIMBRE_A11Y_WAKE_PROGRAMADO delayMs=$RETARDO_MADURACION_TIMBRE_MS timbreId=$timbreId")
                CajaNegraDiagnostica.registrar(
                    this,
                    "TIMBRE_A11Y_WAKE_PROGRAMADO",
                    "timbreId=$timbreId delayMs=$RETARDO_MADURACION_TIMBRE_MS"
                )
                CajaNegraDiagnostica.registrar(
                    this,
                    "TIMBRE_A11Y_EMITTED",
                    "timbreId=$timbreId a11yEventId=${ultimoA11yEventId ?: -1}"
                )
                // timbreId is captured by value, so the delayed intent carries the id of this
                // event even if a later timbre is observed meanwhile. The wake leaves 500 ms after
                // the event.
                a11yWakeHandler.postDelayed({
                    val intent = Intent(this, BurbujaService::class.java).apply {
                        action = ACCION_TIMBRE_A11Y
                        putExtra(EXTRA_TIMBRE_A11Y_ID, timbreId)
                    }
                    startService(intent)
                    CajaNegraDiagnostica.registrar(
                        this,
                        "TIMBRE_A11Y_WAKE_ENVIADO",
                        "timbreId=$timbreId action=$ACCION_TIMBRE_A11Y"
                    )
                    CajaNegraDiagnostica.registrar(
                        this,
                        "TIMBRE_A11Y_WAKE_SENT",
                        "timbreId=$timbreId action=$ACCION_TIMBRE_A11Y"
                    )
                    android.util.Log.d(TAG_A11Y_TRIGGER_LAB, "TIMBRE_A11Y_WAKE_ENVIADO observerOnly=false timbreId=$timbreId")
                }, RETARDO_MADURACION_TIMBRE_MS)
                // OBSERVED only ever arises from TYPE_WINDOW_CONTENT_CHANGED. Returning here
                // therefore never skips the window-state entry or exit detection, but it does skip
                // the offer text scan for this event.
                return
            }
            TimbreA11yDisposition.COALESCED -> return
            TimbreA11yDisposition.NONE -> Unit
        }
        if (esPackageDiDi(packageName)) {
            registrarVentanasDiDiSobreNavegacion(event)
            CajaNegraDiagnostica.registrar(
                this,
                "DIDI_ACCESSIBILITY_EVENT",
                "eventType=${event.eventType} package=$packageName class=${event.className ?: "sin_class"} windowId=${event.windowId} contentChangeTypes=${event.contentChangeTypes}"
            )
        }
        // Detectar transición a primer plano (TYPE_WINDOW_STATE_CHANGED)
        if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            if (esPackageDiDi(packageName)) {
                comunicarEntradaADidi()
            } else if (packageName != null && didiConfirmadoVisible) {
                comunicarSalidaDeDidi()
            }
        }

        // Solo nos importa el contenido si es DiDi
        if (!esPackageDiDi(packageName)) return

        // Sin nodo fuente solo se intenta el escaneo sobre navegación.
        val source = event.source
        // With no source node, the overlay scan is the only remaining action.
        if (source == null) {
            CajaNegraDiagnostica.registrar(
                this,
                "TEXT_TRIGGER_SKIPPED",
                "a11yEventId=${ultimoA11yEventId ?: -1} reason=SOURCE_NULL"
            )
            solicitarEscaneoOverlaySobreNavegacionSiCorresponde(event, "SOURCE_NULL")
            return
        }

        try {
            // Busca precio, tiempo y distancia en el subárbol del nodo fuente
            val senales = detectarSenalesPosibleOferta(source)
            val tienePrecio = senales.tienePrecio
            val tieneTiempo = senales.tieneTiempo
            val tieneDistancia = senales.tieneDistancia
            // All three signals must be present somewhere in the subtree. Any two alone only lead
            // to the overlay scan path.
            val posibleOferta = tienePrecio && tieneTiempo && tieneDistancia
            CajaNegraDiagnostica.registrar(
                this,
                "TEXT_TRIGGER_CANDIDATE",
                "a11yEventId=${ultimoA11yEventId ?: -1} hasPrice=$tienePrecio hasTime=$tieneTiempo hasDistance=$tieneDistancia"
            )

            if (posibleOferta) {
                CajaNegraDiagnostica.registrar(
                    this,
                    "DIDI_CAPTURE_TRIGGER_CANDIDATE",
                    "eventType=${event.eventType} windowId=${event.windowId} hasPrice=$tienePrecio hasTime=$tieneTiempo hasDistance=$tieneDistancia"
                )
            } else {
                CajaNegraDiagnostica.registrar(
                    this,
                    "TEXT_TRIGGER_SKIPPED",
                    "a11yEventId=${ultimoA11yEventId ?: -1} reason=INCOMPLETE_SIGNATURE hasPrice=$tienePrecio hasTime=$tieneTiempo hasDistance=$tieneDistancia"
                )
                solicitarEscaneoOverlaySobreNavegacionSiCorresponde(event, "INCOMPLETE_SIGNATURE")
            }

            // Keep posibleOferta first. puedeSolicitarEscaneoInmediato stamps the cooldown, and
            // the && short-circuit stops events with no offer from consuming it.
            if (posibleOferta && puedeSolicitarEscaneoInmediato()) {
                CajaNegraDiagnostica.registrar(
                    this,
                    "TEXT_TRIGGER_MATCH",
                    "a11yEventId=${ultimoA11yEventId ?: -1} hasPrice=true hasTime=true hasDistance=true"
                )
                val intent = Intent(this, BurbujaService::class.java).apply {
                    action = "ACCION_ESCANEAR"
                }
                CajaNegraDiagnostica.registrar(
                    this,
                    "SCAN_ACTION_SENT",
                    "origin=TEXT_TRIGGER a11yEventId=${ultimoA11yEventId ?: -1} elapsedRealtimeMs=${SystemClock.elapsedRealtime()}"
                )
                startService(intent)
                CajaNegraDiagnostica.registrar(
                    this,
                    "DIDI_CAPTURE_TRIGGER_SENT",
                    "eventType=${event.eventType} windowId=${event.windowId}"
                )
            } else if (posibleOferta) {
                CajaNegraDiagnostica.registrar(
                    this,
                    "TEXT_TRIGGER_SKIPPED",
                    "a11yEventId=${ultimoA11yEventId ?: -1} reason=COOLDOWN deltaMs=${SystemClock.elapsedRealtime() - ultimaSolicitudEscaneoMs}"
                )
                CajaNegraDiagnostica.registrar(
                    this,
                    "DIDI_CAPTURE_TRIGGER_SKIPPED",
                    "reason=cooldown eventType=${event.eventType} windowId=${event.windowId}"
                )
            }
        } finally {
            // Recycled on every path, including when detection throws.
            source.recycle()
        }
    }

    private fun manejarEventoUberPasivo(event: AccessibilityEvent) {
        val nowMs = SystemClock.elapsedRealtime()
        // First 8 hex characters of a random UUID. It only correlates this event's log lines with
        // the wake intent.
        val captureId = UUID.randomUUID().toString().take(8)
        val eligible = UberPassiveWakePolicy.shouldScheduleWake(
            nowMs = nowMs,
            lastScheduledMs = ultimoUberWakeProgramadoMs,
            wakeAlreadyScheduled = uberWakeScheduled
        )
        CajaNegraDiagnostica.registrar(
            this,
            "UBER_A11Y_EVENT",
            "captureId=$captureId eventType=${event.eventType} foregroundPackage=com.ubercab.driver elapsedRealtimeMs=$nowMs eligible=$eligible"
        )
        if (!eligible) {
            CajaNegraDiagnostica.registrar(
                this,
                "UBER_PASSIVE_CAPTURE_SKIPPED",
                "captureId=$captureId reason=DEBOUNCE eventType=${event.eventType} elapsedRealtimeMs=$nowMs"
            )
            return
        }

        // Both are set before posting so that events arriving before the runnable runs see a wake
        // already pending.
        uberWakeScheduled = true
        ultimoUberWakeProgramadoMs = nowMs
        // Sin retardo: se publica en el hilo principal.
        a11yWakeHandler.postDelayed({
            uberWakeScheduled = false
            val intent = Intent(this, BurbujaService::class.java).apply {
                action = ACCION_UBER_PASSIVE_WAKE
                putExtra(EXTRA_UBER_CAPTURE_ID, captureId)
            }
            startService(intent)
        }, 0L)
    }

    private fun registrarEventoA11yLab(event: AccessibilityEvent, packageName: String?) {
        // Solo en debug y para DiDi.
        if (BuildConfig.DEBUG && esPackageDiDi(packageName)) {
            // Event ids are assigned only in debug builds for DiDi events. Otherwise
            // ultimoA11yEventId stays null and logs print -1.
            siguienteA11yEventId += 1L
            val a11yEventId = siguienteA11yEventId
            ultimoA11yEventId = a11yEventId
            var sourcePresent = false
            var sourceClass = "NA"
            var sourceViewId = "NA"
            var sourceChildCount = "NA"
            try {
                val rawSource = event.source
                if (rawSource != null) {
                    sourcePresent = true
                    sourceClass = rawSource.className?.toString() ?: "NA"
                    sourceViewId = rawSource.viewIdResourceName ?: "NA"
                    sourceChildCount = rawSource.childCount.toString()
                    rawSource.recycle()
                }
            } catch (_: Exception) {
            }

            if (BuildConfig.DEBUG) {
                val eventTypeName = try {
                    AccessibilityEvent.eventTypeToString(event.eventType)
                } catch (_: Exception) {
                    "NA"
                }

                Log.d(
                    "CHOFERPRO_A11Y_LAB",
                    "DIDI_ACCESSIBILITY_EVENT wallTimeMs=${System.currentTimeMillis()} eventTimeMs=${event.eventTime} eventType=${event.eventType} eventTypeName=$eventTypeName contentChangeTypes=${event.contentChangeTypes} windowChanges=NA package=$packageName class=${event.className ?: "NA"} windowId=${event.windowId} sourcePresent=$sourcePresent sourceClass=$sourceClass sourceViewId=$sourceViewId sourceChildCount=$sourceChildCount"
                )

                val ahoraMs = SystemClock.elapsedRealtime()
                CajaNegraDiagnostica.registrar(
                    this,
                    "A11Y_EVENT_RECEIVED",
                    "a11yEventId=$a11yEventId eventType=${event.eventType} contentChangeTypes=${event.contentChangeTypes} package=$packageName class=${event.className ?: "NA"} sourcePresent=$sourcePresent sourceClass=$sourceClass sourceChildCount=$sourceChildCount eventTime=${event.eventTime} elapsedRealtimeMs=$ahoraMs didiConfirmadoVisible=$didiConfirmadoVisible deltaDesdeUltimoTimbreMs=${if (ultimoTimbreA11yMs == Long.MIN_VALUE) "NA" else ahoraMs - ultimoTimbreA11yMs} deltaDesdeUltimaSolicitudMs=${ahoraMs - ultimaSolicitudEscaneoMs}"
                )
            }
        }
    }

    private fun registrarTimbreA11yLab(
        event: AccessibilityEvent,
        packageName: String?
    ): TimbreA11yDisposition {
        // Solo en debug y para DiDi.
        if (!BuildConfig.DEBUG || !esPackageDiDi(packageName)) return TimbreA11yDisposition.NONE

        val eventType = event.eventType
        val contentChangeTypes = event.contentChangeTypes
        val className = event.className?.toString()

        // The SUBTREE bit must be set in contentChangeTypes. For example, SUBTREE|TEXT passes and
        // TEXT alone is filtered.
        if (eventType != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED || contentChangeTypes and AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE == 0) {
            CajaNegraDiagnostica.registrar(
                this,
                "TIMBRE_A11Y_FILTERED",
                "a11yEventId=${ultimoA11yEventId ?: -1} reason=${if (eventType != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) "NOT_WINDOW_CONTENT_CHANGED" else "NO_SUBTREE"}"
            )
            return TimbreA11yDisposition.NONE
        }

        if (className != "android.widget.FrameLayout") {
            CajaNegraDiagnostica.registrar(
                this,
                "TIMBRE_A11Y_FILTERED",
                "a11yEventId=${ultimoA11yEventId ?: -1} reason=CLASS_MISMATCH"
            )
            return TimbreA11yDisposition.NONE
        }

        CajaNegraDiagnostica.registrar(
            this,
            "TIMBRE_A11Y_CANDIDATE",
            "a11yEventId=${ultimoA11yEventId ?: -1} eventType=$eventType contentChangeTypes=$contentChangeTypes class=${event.className ?: "NA"} windowId=${event.windowId}"
        )

        val source = try {
            event.source
        } catch (_: Exception) {
            CajaNegraDiagnostica.registrar(
                this,
                "TIMBRE_A11Y_FILTERED",
                "a11yEventId=${ultimoA11yEventId ?: -1} reason=SOURCE_READ_ERROR"
            )
            return TimbreA11yDisposition.NONE
        }
        if (source == null) {
            CajaNegraDiagnostica.registrar(
                this,
                "TIMBRE_A11Y_FILTERED",
                "a11yEventId=${ultimoA11yEventId ?: -1} reason=SOURCE_NULL"
            )
            return TimbreA11yDisposition.NONE
        }

        // The values are copied out before the inner finally recycles the node, so they stay valid
        // afterwards.
        val (sourceClass, sourceChildCount) = try {
            try {
                source.className?.toString() to source.childCount
            } finally {
                source.recycle()
            }
        } catch (_: Exception) {
            CajaNegraDiagnostica.registrar(
                this,
                "TIMBRE_A11Y_FILTERED",
                "a11yEventId=${ultimoA11yEventId ?: -1} reason=SOURCE_READ_ERROR"
            )
            return TimbreA11yDisposition.NONE
        }

        // Only a FrameLayout source with exactly 2 children counts as a timbre.
        if (sourceClass != "android.widget.FrameLayout" || sourceChildCount != 2) {
            CajaNegraDiagnostica.registrar(
                this,
                "TIMBRE_A11Y_FILTERED",
                "a11yEventId=${ultimoA11yEventId ?: -1} reason=${if (sourceClass != "android.widget.FrameLayout") "SOURCE_CLASS_MISMATCH sourceClass=${sourceClass ?: "NA"}" else "CHILD_COUNT_MISMATCH childCount=$sourceChildCount"}"
            )
            return TimbreA11yDisposition.NONE
        }

        CajaNegraDiagnostica.registrar(
            this,
            "TIMBRE_A11Y_CANDIDATE",
            "a11yEventId=${ultimoA11yEventId ?: -1} sourceClass=$sourceClass sourceChildCount=$sourceChildCount"
        )

        val nowMs = SystemClock.elapsedRealtime()
        // Measured from the last OBSERVED timbre, not from the last coalesced one. With events
        // every 300 ms, the events at 0 and 600 are observed and those at 300 and 900 are
        // coalesced.
        val deltaDesdePrimerEventoMs = if (ultimoTimbreA11yMs == Long.MIN_VALUE) null else nowMs - ultimoTimbreA11yMs
        if (deltaDesdePrimerEventoMs != null && deltaDesdePrimerEventoMs <= VENTANA_COALESCING_TIMBRE_MS) {
            eventosTimbreCoalescidos += 1L
            if (BuildConfig.DEBUG) {
                Log.d(
                    TAG_A11Y_TRIGGER_LAB,
                    "TIMBRE_A11Y_COALESCED wallTimeMs=${System.currentTimeMillis()} deltaDesdePrimerEventoMs=$deltaDesdePrimerEventoMs coalescedCount=$eventosTimbreCoalescidos observerOnly=true"
                )
            }
            CajaNegraDiagnostica.registrar(
                this,
                "TIMBRE_A11Y_COALESCED",
                "timbreId=${timbreA11yIdActivo ?: -1} a11yEventId=${ultimoA11yEventId ?: -1} deltaDesdePrimerEventoMs=$deltaDesdePrimerEventoMs observerOnly=true"
            )
            return TimbreA11yDisposition.COALESCED
        }

        // Only an observed timbre moves the coalescing anchor and resets the coalesced count.
        ultimoTimbreA11yMs = nowMs
        eventosTimbreCoalescidos = 0L
        if (BuildConfig.DEBUG) {
            Log.d(
                TAG_A11Y_TRIGGER_LAB,
                "TIMBRE_A11Y_OBSERVADO wallTimeMs=${System.currentTimeMillis()} eventTimeMs=${event.eventTime} eventType=${event.eventType} contentChangeTypes=${event.contentChangeTypes} package=$packageName class=${event.className ?: "NA"} windowId=${event.windowId} sourceClass=$sourceClass sourceChildCount=$sourceChildCount tiempoDesdeUltimoTimbreMs=${deltaDesdePrimerEventoMs ?: "NA"} coalescedCount=0 observerOnly=true"
            )
        }
        return TimbreA11yDisposition.OBSERVED
    }

    // Loguea el stream crudo de ventanas observadas para diagnosticar cambios de foreground.
    private fun registrarTelemetriaDeVentana(event: AccessibilityEvent, packageName: String?) {
        // Other event types return before any evidence is recorded or logged.
        val tipoEvento = when (event.eventType) {
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> "WINDOW_STATE_CHANGED"
            AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED -> "WINDOW_CONTENT_CHANGED"
            AccessibilityEvent.TYPE_WINDOWS_CHANGED -> "WINDOWS_CHANGED"
            else -> return
        }

        val paqueteNormalizado = packageName ?: "sin_pkg"
        val clase = event.className?.toString() ?: "sin_class"
        val windowId = event.windowId
        val firmaActual = "$tipoEvento|$paqueteNormalizado|$clase|$windowId"
        val ahoraMs = SystemClock.elapsedRealtime()

        // Recorded before deduplication, so every window event reaches ForegroundEvidenceTelemetry
        // even when its log line is suppressed.
        val evidence = ForegroundEvidenceTelemetry.record(
            eventType = event.eventType,
            packageName = packageName,
            className = event.className?.toString(),
            windowId = windowId,
            observedAtElapsedMs = ahoraMs
        )

        // The window runs from the last logged event, not the last seen one. A steady stream every
        // 100 ms with the same signature is therefore logged about once per second.
        val esSpam = firmaActual == ultimaFirmaTelemetria &&
            (ahoraMs - ultimaTelemetriaMs) < VENTANA_DEDUP_TELEMETRIA_MS
        if (esSpam) {
            // Only suppressed content changes are counted. The count is reported on the next
            // logged entry and then reset.
            if (event.eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
                contentEventsSuprimidos += 1L
            }
            return
        }

        ultimaFirmaTelemetria = firmaActual
        ultimaTelemetriaMs = ahoraMs
        val etiquetaEvento = if (event.eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            "ACCESS_CONTENT_EVENT"
        } else {
            "ACCESS_EVENT"
        }
        val resumenContent = contentEventsSuprimidos
        contentEventsSuprimidos = 0L
        CajaNegraDiagnostica.registrar(
            this,
            etiquetaEvento,
            "type=$tipoEvento pkg=$paqueteNormalizado class=$clase windowId=$windowId foregroundSeq=${evidence.sequence} diagnosticKind=${evidence.kind} elapsedMs=$ahoraMs sessionId=${evidence.sessionId ?: "none"} evaluationId=${evidence.evaluationId ?: -1L} contentCoalescedSinceLast=$resumenContent"
        )
    }

    private fun leerRootActivoDiagnostico(ahoraMs: Long): ForegroundRootSnapshot {
        val inicioRootMs = SystemClock.elapsedRealtime()
        var rootNode: AccessibilityNodeInfo? = null
        // The root is read and recycled within this call, so callers get only copied strings and
        // ids.
        return try {
            rootNode = rootInActiveWindow
            if (rootNode == null) {
                ForegroundRootSnapshot.nullRoot(ahoraMs, SystemClock.elapsedRealtime() - inicioRootMs)
            } else {
                ForegroundRootSnapshot.available(
                    packageName = rootNode.packageName?.toString(),
                    className = rootNode.className?.toString(),
                    windowId = rootNode.windowId,
                    queriedAtElapsedMs = ahoraMs,
                    queryDurationMs = SystemClock.elapsedRealtime() - inicioRootMs
                )
            }
        } catch (error: Exception) {
            ForegroundRootSnapshot.error(
                queriedAtElapsedMs = ahoraMs,
                queryDurationMs = SystemClock.elapsedRealtime() - inicioRootMs,
                errorType = error.javaClass.simpleName
            )
        } finally {
            rootNode?.recycle()
        }
    }

    private fun buscarPaqueteNavegacionVisible(): String? {
        return try {
            // Returns the first supported navigation package in window-list order. Each window
            // root is recycled right after its package is read. Any failure while listing windows
            // yields null.
            windows.asSequence()
                .mapNotNull { window ->
                    val root = window.root ?: return@mapNotNull null
                    try {
                        root.packageName?.toString()
                    } finally {
                        root.recycle()
                    }
                }
                .firstOrNull(ExternalForegroundRecoveryPolicy::isSupportedNavigationPackage)
        } catch (_: Exception) {
            null
        }
    }

    private fun registrarVentanasDiDiSobreNavegacion(event: AccessibilityEvent) {
        val eventPackage = event.packageName?.toString()
        // This guard keeps the window dump DiDi-only even when called from other paths.
        if (!esPackageDiDi(eventPackage)) return

        // Nothing is logged unless a navigation app window is currently listed.
        val navigationPackage = buscarPaqueteNavegacionVisible() ?: return
        try {
            // At most 8 windows are logged, and each window root is recycled after its package is
            // read.
            val windowsSnapshot = windows.take(8).mapIndexed { index, info ->
                val root = info.root
                val windowPackage = try {
                    root?.packageName?.toString() ?: "NA"
                } finally {
                    root?.recycle()
                }
                val rect = Rect()
                info.getBoundsInScreen(rect)
                "idx=$index pkg=$windowPackage type=${info.type} layer=${info.layer} active=${info.isActive} focused=${info.isFocused} a11yFocused=${info.isAccessibilityFocused} id=${info.id} bounds=${rect.left},${rect.top},${rect.right},${rect.bottom}"
            }.joinToString(" | ")
            CajaNegraDiagnostica.registrar(
                this,
                "DIDI_NAV_WINDOW_STACK",
                "navigationPackage=$navigationPackage eventWindowId=${event.windowId} windows=[$windowsSnapshot]"
            )
        } catch (error: Exception) {
            CajaNegraDiagnostica.registrar(
                this,
                "DIDI_NAV_WINDOW_STACK_ERROR",
                "navigationPackage=$navigationPackage error=${error.javaClass.simpleName}"
            )
        }
    }

    private fun comunicarEntradaADidi() {
        CajaNegraDiagnostica.registrar(
            this,
            "DIDI_VISIBLE_CANDIDATE",
            "elapsedRealtimeMs=${SystemClock.elapsedRealtime()} didiConfirmadoVisible=$didiConfirmadoVisible"
        )
        // Repeated DiDi state changes are ignored until an exit resets the flag.
        if (didiConfirmadoVisible) {
            CajaNegraDiagnostica.registrar(
                this,
                "DIDI_VISIBLE_SKIPPED",
                "reason=ALREADY_CONFIRMED elapsedRealtimeMs=${SystemClock.elapsedRealtime()}"
            )
            return
        }
        didiConfirmadoVisible = true
        android.util.Log.d("CHOFERPRO_FOREGROUND", "DIDI_VISIBLE")
        CajaNegraDiagnostica.registrar(this, "DIDI_VISIBLE")
        CajaNegraDiagnostica.registrar(
            this,
            "DIDI_VISIBLE_EMITTED",
            "elapsedRealtimeMs=${SystemClock.elapsedRealtime()}"
        )

        // 1. Despertar a la Burbuja
        val intent = Intent(this, BurbujaService::class.java).apply {
            action = ACCION_DIDI_VISIBLE
        }
        // The visible intent is sent before the scan intent. This scan does not pass through or
        // stamp the immediate-scan cooldown.
        startService(intent)
        CajaNegraDiagnostica.registrar(
            this,
            "SCAN_ACTION_SENT",
            "origin=DIDI_VISIBLE elapsedRealtimeMs=${SystemClock.elapsedRealtime()}"
        )

        // 2. Disparar el escaneo OBLIGATORIO
        val intentEscaneo = Intent(this, BurbujaService::class.java).apply {
            action = "ACCION_ESCANEAR"
            putExtra(EXTRA_ENTRADA_DIDI, true)
        }
        startService(intentEscaneo)
    }

    private fun comunicarSalidaDeDidi() {
        didiConfirmadoVisible = false
        CajaNegraDiagnostica.registrar(
            this,
            "DIDI_VISIBLE_RESET",
            "reason=NON_DIDI_WINDOW elapsedRealtimeMs=${SystemClock.elapsedRealtime()}"
        )
        android.util.Log.d("CHOFERPRO_FOREGROUND", "DIDI_NO_VISIBLE")
        CajaNegraDiagnostica.registrar(this, "DIDI_NO_VISIBLE")

        val intent = Intent(this, BurbujaService::class.java).apply {
            action = ACCION_DIDI_NO_VISIBLE
        }
        startService(intent)
    }

    private fun solicitarEscaneoOverlaySobreNavegacionSiCorresponde(
        event: AccessibilityEvent,
        reason: String
    ) {
        // Only content changes can trigger this. Window state changes never do.
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) return
        val nowMs = SystemClock.elapsedRealtime()
        val visibleNavigationPackage = buscarPaqueteNavegacionVisible()
        val recentNavigationPackage = ultimoPaqueteNavegacion
            ?.takeIf { nowMs - ultimaNavegacionObservadaMs <= VENTANA_NAVEGACION_RECIENTE_MS }
        // A navigation window visible now wins over one seen recently. Without either, nothing is
        // sent and the cooldown is left untouched.
        val navigationPackage = visibleNavigationPackage ?: recentNavigationPackage ?: return
        val navigationSource = if (visibleNavigationPackage != null) "WINDOWS" else "RECENT_A11Y"
        // This cooldown is separate from the immediate-scan cooldown. A text-trigger scan does not
        // delay this one, and the reverse holds too.
        if (nowMs - ultimaSolicitudOverlayNavegacionMs < COOLDOWN_OVERLAY_NAVEGACION_MS) return
        ultimaSolicitudOverlayNavegacionMs = nowMs

        CajaNegraDiagnostica.registrar(
            this,
            "DIDI_NAV_OVERLAY_WAKE_SENT",
            "a11yEventId=${ultimoA11yEventId ?: -1} reason=$reason navigationPackage=$navigationPackage navigationSource=$navigationSource windowId=${event.windowId} elapsedRealtimeMs=$nowMs"
        )
        val intent = Intent(this, BurbujaService::class.java).apply {
            action = "ACCION_ESCANEAR"
        }
        startService(intent)
    }

    private fun detectarSenalesPosibleOferta(node: AccessibilityNodeInfo): SenalesPosibleOferta {
        val senales = SenalesPosibleOferta()
        recopilarSenalesDeOferta(node, senales)
        return senales
    }

    private fun recopilarSenalesDeOferta(node: AccessibilityNodeInfo, senales: SenalesPosibleOferta) {
        // Text is lowercased, so "KM" or "MIN" match as well. Only node text is checked, not
        // content descriptions.
        val texto = node.text?.toString()?.lowercase().orEmpty()
        // A "$" followed by a digit is needed. "$ 45" matches, while "45" or "45$" do not.
        if (Regex("\\$\\s*\\d").containsMatchIn(texto)) senales.tienePrecio = true
        // "19 min" = tiempo (min solo, sin h)
        if (Regex("\\d+\\s*min\\b").containsMatchIn(texto)) senales.tieneTiempo = true
        // "6.4 km" o "900 m" = distancia
        if (Regex("\\d+(?:[.,]\\d+)?\\s*(?:km|m)\\b").containsMatchIn(texto)) senales.tieneDistancia = true

        // Depth-first over the whole subtree. Signals accumulate, so price, time and distance may
        // come from different nodes. Each child is recycled after its subtree is done.
        for (i in 0 until node.childCount) {
            val child = node.getChild(i) ?: continue
            try { recopilarSenalesDeOferta(child, senales) } finally { child.recycle() }
        }
    }

    /**
     * Has a side effect: a true result stamps the time, so call it only when a scan will actually
     * be sent.
     */
    private fun puedeSolicitarEscaneoInmediato(): Boolean {
        val nowMs = SystemClock.elapsedRealtime()
        if (nowMs - ultimaSolicitudEscaneoMs < COOLDOWN_ESCANEO_INMEDIATO_MS) return false
        ultimaSolicitudEscaneoMs = nowMs
        return true
    }

    override fun onInterrupt() {
        // No hay operación en curso que cancelar.
    }

    /**
     * Shared across the recursion. Flags are only ever set to true, never cleared.
     */
    private data class SenalesPosibleOferta(
        var tienePrecio: Boolean = false,
        var tieneTiempo: Boolean = false,
        var tieneDistancia: Boolean = false
    )

}
