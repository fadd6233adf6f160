/*
 * Collects timestamped diagnostic records in a bounded in-memory queue and writes them in batches,
 * from a dedicated HandlerThread, to a private directory and a public fragment store. registrar
 * accepts events only while a session is open, from marcarInicioSesion until the session is
 * closed; the debug-only lab path skips that check. The first accepted event after a drain
 * schedules one delayed flush, and later events join that batch. The queue, session flag, flush
 * flag and drop counter are all guarded by bloqueo.
 */
package com.example.choferpro

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Caja negra diagnóstica: agrupa eventos en memoria y los escribe en almacenamiento privado y
 * público desde un hilo propio, solo mientras hay una sesión activa.
 */
object CajaNegraDiagnostica {
    private const val TAG = "CHOFERPRO_BLACKBOX"
    /**
     * When BlackBoxPendingQueue.offer refuses a line under these limits, the event is dropped and
     * counted.
     */
    private const val MAX_EVENTOS_PENDIENTES = 2_048
    private const val MAX_BYTES_PENDIENTES = 256 * 1024
    /**
     * Events arriving within this window after the first one share a single write.
     */
    private const val DEMORA_AGRUPACION_MS = 350L
    private const val DIRECTORIO_PRIVADO = "choferpro_diagnostico"

    private val bloqueo = Any()
    private val pendientes = BlackBoxPendingQueue(MAX_EVENTOS_PENDIENTES, MAX_BYTES_PENDIENTES)
    private var sesionActiva = false
    /**
     * Counts queue-full drops plus batches whose private write failed.
     */
    private var eventosPerdidos = 0L

    private val hiloEscritura by lazy {
        HandlerThread("ChoferProBlackbox").also { it.start() }
    }

    private val handlerEscritura by lazy {
        Handler(hiloEscritura.looper)
    }

    /**
     * True while a delayed flush is posted but not yet started, so one post serves many events.
     */
    private var flushProgramado = false

    fun registrar(context: Context, evento: String, datos: String? = null) {
        registrarInterno(context, evento, datos, requireActiveSession = true)
    }

    internal fun registrarLaboratorio(context: Context, evento: String, datos: String? = null) {
        if (!BuildConfig.DEBUG) return
        // Lab event names get a LAB_ prefix and are sanitized and capped at ZONA_ARBOL_LOG
        // characters.
        registrarInterno(context, "LAB_${evento.sanitizarCampoLog(ZONA_ARBOL_LOG)}", datos, requireActiveSession = false)
    }

    private fun registrarInterno(context: Context, evento: String, datos: String?, requireActiveSession: Boolean) {
        // Release builds keep only the detail fields that BlackBoxReleasePolicy lists.
        val datosPersistibles = if (BuildConfig.DEBUG) datos else BlackBoxReleasePolicy.sanitizeReleaseDetails(datos)
        // A new SimpleDateFormat is made on each call because that class is not thread-safe and
        // callers come from any thread.
        val marcaTiempo = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(Date())
        val linea = BlackBoxRecordFormatter.format(
            wallTime = marcaTiempo,
            elapsedRealtimeMs = SystemClock.elapsedRealtime(),
            event = evento,
            data = datosPersistibles
        )

        val inicioDemorado = synchronized(bloqueo) {
            if (requireActiveSession && !sesionActiva) {
                // Because synchronized is inline, this return leaves registrarInterno entirely and
                // discards the line.
                return
            }
            if (!pendientes.offer(linea)) {
                eventosPerdidos++
                Log.w(TAG, "BLACKBOX_DROP reason=QUEUE_FULL droppedTotal=$eventosPerdidos event=$evento")
                return
            }
            if (flushProgramado) {
                false
            } else {
                flushProgramado = true
                true
            }
        }
        // Only the caller that flipped flushProgramado posts, and the post happens outside the
        // lock.
        if (inicioDemorado) {
            handlerEscritura.postDelayed(
                { vaciarPendientes(context.applicationContext) },
                DEMORA_AGRUPACION_MS
            )
        }
    }

    fun marcarInicioSesion(context: Context) {
        // The flag is set before logging so the start marker passes the session check.
        synchronized(bloqueo) { sesionActiva = true }
        registrar(context, "================ SESSION START ================")
    }

    fun marcarFinSesion(context: Context) {
        // This is logged while the session is still open, so the end marker is queued before the
        // flag is cleared.
        registrar(context, "================ SESSION END ==================")
        cerrarSesionDeterminista(context)
    }

    fun cerrarSesionDeterminista(context: Context) {
        synchronized(bloqueo) { sesionActiva = false }
        // This immediate flush drains everything queued, and any delayed flush still pending later
        // finds an empty queue.
        handlerEscritura.post { vaciarPendientes(context.applicationContext) }
    }

    private fun vaciarPendientes(context: Context) {
        val lote = synchronized(bloqueo) {
            // The flag is cleared before draining, so an event offered after this schedules a new
            // flush.
            flushProgramado = false
            pendientes.drain()
        }
        if (lote.isEmpty()) return
        val texto = lote.joinToString(separator = "")
        try {
            escribirEnAlmacenamientoPrivado(context, texto)
        } catch (error: Exception) {
            // A failed private write counts the whole batch as lost, yet the public write below is
            // still tried.
            val perdidos = synchronized(bloqueo) { eventosPerdidos += lote.size; eventosPerdidos }
            Log.e(TAG, "BLACKBOX_WRITE_FAILED events=${lote.size} droppedTotal=$perdidos exception=${error.javaClass.simpleName}", error)
        }
        try {
            // The public copy is independent, and its failure is only logged without changing the
            // drop count.
            PublicBlackBoxFragmentStore(context).append(texto.toByteArray(Charsets.UTF_8))
        } catch (error: Exception) {
            Log.e(TAG, "BLACKBOX_PUBLIC_WRITE_FAILED events=${lote.size} exception=${error.javaClass.simpleName}", error)
        }
    }

    @Throws(IOException::class)
    private fun escribirEnAlmacenamientoPrivado(context: Context, texto: String) {
        val directorio = directorioDiagnostico(context)
        BlackBoxFragmentStore(directorio).append(texto.toByteArray(Charsets.UTF_8))
    }

    fun obtenerLogsExistentes(context: Context): List<File> {
        return BlackBoxFragmentStore(directorioDiagnostico(context)).filesForExport()
    }

    private fun directorioDiagnostico(context: Context): File {
        return File(context.filesDir, DIRECTORIO_PRIVADO).also {
            // A directory that cannot be created throws; vaciarPendientes treats that as a failed
            // write.
            if (!it.exists() && !it.mkdirs()) {
                throw IllegalStateException("No se pudo crear el directorio de diagnóstico")
            }
        }
    }
}

/** Longest event name kept from the accessibility-tree lab, so a record stays one short token. */
internal const val ZONA_ARBOL_LOG = 64

/** One log token: characters other than letters, digits, '_', '.' and '-' become '_'. */
internal fun String.sanitizarCampoLog(maxLength: Int): String =
    replace(Regex("[^A-Za-z0-9_.-]"), "_").take(maxLength)
