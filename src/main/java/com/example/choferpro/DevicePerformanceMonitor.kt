/*
 * Produces performance snapshots of the app process, each one key=value line with battery,
 * thermal, memory, heap, CPU and event-counter figures. A snapshot is emitted at start, every 60 s
 * on the main looper, on thermal status changes and at stop. The line goes to blackBox under
 * "PERF_SNAPSHOT" and then to remoteSnapshot. Callers feed counters through the record methods,
 * which share one lock with snapshot building. Each snapshot resets the counters, so its figures
 * cover only the interval since the previous snapshot.
 */
package com.example.choferpro

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import java.util.Locale
import java.util.concurrent.Executor

/**
 * blackBox receives a tag and a line. remoteSnapshot receives the snapshot reason and the same
 * line, and any exception it throws is swallowed by runCatching in emitSnapshot.
 */
class DevicePerformanceMonitor(
    private val context: Context,
    private val blackBox: (String, String) -> Unit,
    private val remoteSnapshot: (String, String) -> Unit = { _, _ -> }
) {

    // Min fields start at Long.MAX_VALUE and max fields at Long.MIN_VALUE so they read as "unset".
    private data class Counters(
        var evaluationsCreated: Int = 0,
        var captureRequested: Int = 0,
        var captureCoalesced: Int = 0,
        var cleanConfirmed: Int = 0,
        var cleanWatchdogAborted: Int = 0,
        var ocrStarted: Int = 0,
        var ocrFinished: Int = 0,
        var ocrTotalMs: Long = 0,
        var ocrMinMs: Long = Long.MAX_VALUE,
        var ocrMaxMs: Long = Long.MIN_VALUE,
        var parserOk: Int = 0,
        var parserNoCard: Int = 0,
        var economyOk: Int = 0,
        var bubblesShown: Int = 0,
        var lifeUniqueBlocked: Int = 0,
        var radarPresent: Int = 0,
        var radarAbsent: Int = 0,
        var radarIndeterminate: Int = 0,
        var radarAbsentHide: Int = 0,
        var publishLatencyCount: Int = 0,
        var publishLatencyTotalMs: Long = 0,
        var publishLatencyMinMs: Long = Long.MAX_VALUE,
        var publishLatencyMaxMs: Long = Long.MIN_VALUE,
    )

    // Holds the thermal status number as text, its readable name, and the headroom formatted to
    // three decimals or "NA".
    private data class ThermalData(
        val raw: String,
        val name: String,
        val headroom: String,
    )

    companion object {
        private const val PERIOD_MS = 60_000L
        /**
         * A thermal change arriving within this window of the last snapshot is dropped. With the
         * last snapshot at 10,000 ms and a change at 12,500 ms, the 2,500 ms gap is below 3,000,
         * so nothing is emitted.
         */
        private const val THERMAL_DEDUP_MS = 3_000L
    }

    private val appContext = context.applicationContext
    // The periodic runnable and, through mainExecutor, the thermal callbacks both run on the main
    // thread.
    private val handler = Handler(Looper.getMainLooper())
    // Guards running, counters, the capture map and the time and CPU baselines, which record calls
    // and snapshots may touch from different threads.
    private val lock = Any()
    private var running = false
    // Taken at construction, not in start(), so serviceUptimeMs counts from when the object was
    // created.
    private val startedElapsedMs = SystemClock.elapsedRealtime()
    private var lastSnapshotElapsedMs = startedElapsedMs
    // Maps an evaluation id to its capture request time. An entry leaves only through
    // recordPublishLatency, and a repeated request for the same id overwrites the earlier time.
    private val captureStartByEvaluation = mutableMapOf<Long, Long>()
    private var counters = Counters()
    // Baseline of the process CPU time in ms; each snapshot reports the difference from it and
    // then moves it forward.
    private var appCpuTimeLastMs = Process.getElapsedCpuTime()
    private var batteryIntent: Intent? = null
    private var thermalListenerRegistered = false

    private val periodicRunnable = Runnable { emitSnapshot("PERIODIC") }
    // Created on first use, which the API 29 checks guard, so older devices never load the type.
    private val thermalListener by lazy {
        PowerManager.OnThermalStatusChangedListener { emitSnapshot("THERMAL_CHANGE") }
    }
    private val mainExecutor = Executor { command -> handler.post(command) }

    // Only the flag flip is locked. The later steps run outside the lock, and
    // emitSnapshot("START") needs running already true or it returns without emitting.
    fun start() {
        synchronized(lock) {
            if (running) return
            running = true
        }
        readBatteryIntent()
        registerThermalListener()
        blackBox("PERF_CAPABILITIES", capabilities())
        emitSnapshot("START")
        handler.postDelayed(periodicRunnable, PERIOD_MS)
    }

    // Clearing running first makes any periodic or thermal snapshot that fires later return early.
    // STOP is the one reason still allowed through.
    fun stop() {
        synchronized(lock) {
            if (!running) return
            running = false
        }
        handler.removeCallbacks(periodicRunnable)
        unregisterThermalListener()
        emitSnapshot("STOP")
    }

    // Unknown event names fall through the when and change nothing. OCR_FIN only counts; OCR
    // durations arrive separately via recordOcrFinished.
    fun recordEvent(event: String) {
        synchronized(lock) {
            when (event) {
                "EVALUACION_CREADA" -> counters.evaluationsCreated++
                "CAPTURA_SOLICITADA" -> counters.captureRequested++
                "CAPTURA_COALESCED" -> counters.captureCoalesced++
                "CLEAN_CONFIRMADO" -> counters.cleanConfirmed++
                "CLEAN_WATCHDOG_ABORTADO" -> counters.cleanWatchdogAborted++
                "OCR_INICIO" -> counters.ocrStarted++
                "OCR_FIN" -> counters.ocrFinished++
                "PARSER_OK" -> counters.parserOk++
                "PARSER_NO_TARJETA" -> counters.parserNoCard++
                "ECONOMIA_OK" -> counters.economyOk++
                "BURBUJA_MOSTRADA" -> counters.bubblesShown++
                "VIDA_UNICA_BLOQUEADA" -> counters.lifeUniqueBlocked++
                "RADAR_PRESENCIA_PRESENTE" -> counters.radarPresent++
                "RADAR_PRESENCIA_AUSENTE" -> counters.radarAbsent++
                "RADAR_PRESENCIA_INDETERMINADO" -> counters.radarIndeterminate++
                "RADAR_AUSENTE_HIDE" -> counters.radarAbsentHide++
            }
        }
    }

    // Increments the same counter as the "CAPTURA_SOLICITADA" event, so reporting one capture both
    // ways counts it twice.
    fun recordCaptureRequested(evaluationId: Long) {
        synchronized(lock) {
            counters.captureRequested++
            captureStartByEvaluation[evaluationId] = SystemClock.elapsedRealtime()
        }
    }

    // The time is read before taking the lock so lock waiting is not added. A capture at 5,000 ms
    // published at 5,420 ms adds 420 ms, and an id with no recorded start is ignored.
    fun recordPublishLatency(evaluationId: Long) {
        val now = SystemClock.elapsedRealtime()
        synchronized(lock) {
            val start = captureStartByEvaluation.remove(evaluationId) ?: return
            val elapsed = now - start
            counters.publishLatencyCount++
            counters.publishLatencyTotalMs += elapsed
            counters.publishLatencyMinMs = minOf(counters.publishLatencyMinMs, elapsed)
            counters.publishLatencyMaxMs = maxOf(counters.publishLatencyMaxMs, elapsed)
        }
    }

    // Does not touch ocrFinished. The reported mean divides ocrTotalMs by the count from OCR_FIN
    // events.
    fun recordOcrFinished(durationMs: Long) {
        synchronized(lock) {
            counters.ocrTotalMs += durationMs
            counters.ocrMinMs = minOf(counters.ocrMinMs, durationMs)
            counters.ocrMaxMs = maxOf(counters.ocrMaxMs, durationMs)
        }
    }

    private fun emitSnapshot(reason: String) {
        val now = SystemClock.elapsedRealtime()
        // Reading and resetting counters under one lock means no recorded event falls between
        // snapshots or lands in two.
        val line = synchronized(lock) {
            // This return leaves emitSnapshot itself, because synchronized is inline. A PERIODIC
            // run that returns here therefore never reposts itself, which ends the periodic chain.
            if (!running && reason != "STOP") return
            if (reason == "THERMAL_CHANGE" && now - lastSnapshotElapsedMs < THERMAL_DEDUP_MS) return
            val wallDelta = now - lastSnapshotElapsedMs
            val currentCpu = Process.getElapsedCpuTime()
            val cpuDelta = currentCpu - appCpuTimeLastMs
            val snapshot = buildSnapshot(reason, now, wallDelta, currentCpu, cpuDelta)
            appCpuTimeLastMs = currentCpu
            lastSnapshotElapsedMs = now
            // Counters are replaced only after buildSnapshot has read them through c.
            counters = Counters()
            snapshot
        }
        blackBox("PERF_SNAPSHOT", line)
        runCatching { remoteSnapshot(reason, line) }
        // Only PERIODIC reposts the runnable, and start() posts the first one, so exactly one
        // periodic chain runs.
        if (reason == "PERIODIC") handler.postDelayed(periodicRunnable, PERIOD_MS)
    }

    private fun buildSnapshot(
        reason: String,
        now: Long,
        wallDelta: Long,
        cpuTotal: Long,
        cpuDelta: Long
    ): String {
        // Refreshing on every snapshot keeps the battery figures current rather than those from
        // start().
        readBatteryIntent()
        val memoryInfo = ActivityManager.MemoryInfo()
        (appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
            ?.getMemoryInfo(memoryInfo)
        val runtime = Runtime.getRuntime()
        val battery = batteryIntent
        val thermal = thermalData()
        val debugInfo = Debug.MemoryInfo().apply { Debug.getMemoryInfo(this) }
        // totalPss is in kilobytes, so dividing by 1024 yields megabytes.
        val pssMb = debugInfo.totalPss / 1024
        val heapUsedMb = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L
        val heapMaxMb = runtime.maxMemory() / 1048576L
        // 6,000 ms of CPU over a 60,000 ms window gives 10.0. Work spread across several cores can
        // push the value above 100.
        val cpuPct = if (wallDelta > 0) cpuDelta * 100.0 / wallDelta else 0.0
        val c = counters
        // Locale.US keeps a dot as the decimal separator. ocrFinished is passed twice, once for
        // ocrFinished and once for ocrCount.
        return String.format(
            Locale.US,
            "reason=%s serviceUptimeMs=%d processUptimeMs=%d sampleWallDeltaMs=%d batteryPct=%s charging=%s " +
                "batteryStatus=%s batteryPlugged=%s batteryTempC=%s thermalStatusRaw=%s thermalStatusName=%s thermalHeadroom=%s " +
                "systemAvailMemMb=%d systemTotalMemMb=%d systemThresholdMb=%d systemLowMemory=%s " +
                "appRssMb=UNAVAILABLE appPssMb=%d javaHeapUsedMb=%d javaHeapMaxMb=%d " +
                "appCpuTimeTotalMs=%d appCpuTimeDeltaMs=%d appCpuOneCorePctApprox=%.1f " +
                "evaluationsCreated=%d captureRequested=%d captureCoalesced=%d cleanConfirmed=%d cleanWatchdogAborted=%d " +
                "ocrStarted=%d ocrFinished=%d ocrCount=%d ocrMeanMs=%s ocrMinMs=%s ocrMaxMs=%s " +
                "parserOk=%d parserNoCard=%d economyOk=%d bubblesShown=%d vidaUnicaBlocked=%d " +
                "radarPresent=%d radarAbsent=%d radarIndeterminate=%d radarAbsentHide=%d " +
                "publishLatencyCount=%d publishLatencyMeanMs=%s publishLatencyMinMs=%s publishLatencyMaxMs=%s",
            reason,
            now - startedElapsedMs,
            now - Process.getStartElapsedRealtime(),
            wallDelta,
            batteryPct(battery),
            charging(battery),
            batteryStatus(battery),
            batteryPlugged(battery),
            batteryTempC(battery),
            thermal.raw,
            thermal.name,
            thermal.headroom,
            memoryInfo.availMem / 1048576L,
            memoryInfo.totalMem / 1048576L,
            memoryInfo.threshold / 1048576L,
            memoryInfo.lowMemory,
            pssMb,
            heapUsedMb,
            heapMaxMb,
            cpuTotal,
            cpuDelta,
            cpuPct,
            c.evaluationsCreated,
            c.captureRequested,
            c.captureCoalesced,
            c.cleanConfirmed,
            c.cleanWatchdogAborted,
            c.ocrStarted,
            c.ocrFinished,
            c.ocrFinished,
            mean(c.ocrTotalMs, c.ocrFinished),
            optionalLong(c.ocrMinMs),
            optionalLong(c.ocrMaxMs),
            c.parserOk,
            c.parserNoCard,
            c.economyOk,
            c.bubblesShown,
            c.lifeUniqueBlocked,
            c.radarPresent,
            c.radarAbsent,
            c.radarIndeterminate,
            c.radarAbsentHide,
            c.publishLatencyCount,
            mean(c.publishLatencyTotalMs, c.publishLatencyCount),
            optionalLong(c.publishLatencyMinMs),
            optionalLong(c.publishLatencyMaxMs)
        )
    }

    // Emitted once per start and reports which optional metrics this device can supply.
    private fun capabilities(): String =
        "sdkInt=${Build.VERSION.SDK_INT} manufacturer=${Build.MANUFACTURER} " +
            "model=${Build.MODEL} device=${Build.DEVICE} buildFingerprint=${Build.FINGERPRINT} " +
            "thermalStatusSupported=${Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q} " +
            "thermalHeadroomSupported=${Build.VERSION.SDK_INT >= Build.VERSION_CODES.R} " +
            "appRssSupported=false appPssSupported=true"

    // With a null receiver, registerReceiver registers nothing and returns the last sticky
    // ACTION_BATTERY_CHANGED intent, or null.
    private fun readBatteryIntent() {
        batteryIntent = appContext.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
    }

    // addThermalStatusListener returns Unit, so the also block runs whenever the PowerManager
    // service exists.
    private fun registerThermalListener() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        appContext.getSystemService(PowerManager::class.java)
            ?.addThermalStatusListener(mainExecutor, thermalListener)
            ?.also { thermalListenerRegistered = true }
    }

    private fun unregisterThermalListener() {
        // Skips removal when no listener was added, and keeps the flag set if the service cannot
        // be obtained.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !thermalListenerRegistered) return
        val power = appContext.getSystemService(PowerManager::class.java) ?: return
        power.removeThermalStatusListener(thermalListener)
        thermalListenerRegistered = false
    }

    private fun thermalData(): ThermalData {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return ThermalData("UNAVAILABLE", "UNAVAILABLE", "NA")
        }
        val power = appContext.getSystemService(PowerManager::class.java)
            ?: return ThermalData("UNAVAILABLE", "UNAVAILABLE", "NA")
        val status = power.currentThermalStatus
        val headroom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // The argument is a forecast horizon in seconds. A NaN result or any thrown
                // exception becomes "NA".
                val value = power.getThermalHeadroom(10)
                if (value.isNaN()) "NA" else String.format(Locale.US, "%.3f", value)
            } catch (_: Exception) {
                "NA"
            }
        } else {
            "NA"
        }
        return ThermalData(
            status.toString(),
            when (status) {
                PowerManager.THERMAL_STATUS_NONE -> "NONE"
                PowerManager.THERMAL_STATUS_LIGHT -> "LIGHT"
                PowerManager.THERMAL_STATUS_MODERATE -> "MODERATE"
                PowerManager.THERMAL_STATUS_SEVERE -> "SEVERE"
                PowerManager.THERMAL_STATUS_CRITICAL -> "CRITICAL"
                PowerManager.THERMAL_STATUS_EMERGENCY -> "EMERGENCY"
                PowerManager.THERMAL_STATUS_SHUTDOWN -> "SHUTDOWN"
                else -> "UNKNOWN"
            },
            headroom,
        )
    }

    // Reports the raw EXTRA_LEVEL, not scaled by EXTRA_SCALE, and gives "NA" when the extra is
    // missing.
    private fun batteryPct(intent: Intent?): String =
        intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            ?.takeIf { it >= 0 }
            ?.toString()
            ?: "NA"

    // FULL counts as charging. With an intent whose status extra is missing, the -1 default yields
    // "false" rather than "NA".
    private fun charging(intent: Intent?): String =
        intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)?.let { status ->
            (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL).toString()
        } ?: "NA"

    private fun batteryStatus(intent: Intent?): String =
        when (intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
            BatteryManager.BATTERY_STATUS_CHARGING -> "CHARGING"
            BatteryManager.BATTERY_STATUS_DISCHARGING -> "DISCHARGING"
            BatteryManager.BATTERY_STATUS_FULL -> "FULL"
            BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "NOT_CHARGING"
            BatteryManager.BATTERY_STATUS_UNKNOWN -> "UNKNOWN"
            else -> "NA"
        }

    private fun batteryPlugged(intent: Intent?): String =
        when (intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)) {
            // A plugged value of 0 means the device runs on battery.
            0 -> "NONE"
            BatteryManager.BATTERY_PLUGGED_AC -> "AC"
            BatteryManager.BATTERY_PLUGGED_USB -> "USB"
            BatteryManager.BATTERY_PLUGGED_WIRELESS -> "WIRELESS"
            else -> "NA"
        }

    // The extra is in tenths of a degree, so 312 becomes "31.2". Int.MIN_VALUE marks a missing
    // extra.
    private fun batteryTempC(intent: Intent?): String =
        intent?.getIntExtra(
            BatteryManager.EXTRA_TEMPERATURE,
            Int.MIN_VALUE
        )
            ?.takeIf { it != Int.MIN_VALUE }
            ?.let { String.format(Locale.US, "%.1f", it / 10.0) }
            ?: "NA"

    // A zero count gives "NA" rather than dividing. Total 900 over 4 gives "225.0".
    private fun mean(total: Long, count: Int): String =
        if (count == 0) "NA" else String.format(Locale.US, "%.1f", total.toDouble() / count)

    // The Counters sentinels mean no sample was recorded in the interval, so they print as "NA".
    private fun optionalLong(value: Long): String =
        if (value == Long.MAX_VALUE || value == Long.MIN_VALUE) "NA" else value.toString()
}
