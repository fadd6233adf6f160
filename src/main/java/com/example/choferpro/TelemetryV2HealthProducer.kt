/*
 * Turns a key=value health snapshot string into a JSON telemetry payload and queues it for upload.
 * Each known snapshot key is copied to a snake_case JSON field, but only when it is present, not
 * an unavailable marker, and parses as the expected type. Storage figures for the app files volume
 * and the outbox backlog are added, then the payload goes into the outbox as a routine health
 * event and the upload scheduler is woken.
 */
package com.example.choferpro

import android.content.Context
import android.os.StatFs
import java.time.Instant
import org.json.JSONObject

/**
 * Owns one outbox for its whole lifetime, so callers should call close when they are done with it.
 */
class TelemetryV2HealthProducer(context: Context) {
    /**
     * Storing the application context keeps a passed Activity from being held alive by this
     * long-lived producer.
     */
    private val appContext = context.applicationContext
    private val outbox = TelemetryV2Outbox(appContext)

    fun enqueue(sessionId: String, reason: String, snapshot: String, blackBoxSessionId: String? = null) {
        // Snapshot is a space-separated list of key=value tokens
        val kv = snapshot.split(' ').mapNotNull { part -> val i = part.indexOf('='); if (i > 0) part.substring(0, i) to part.substring(i + 1) else null }.toMap()
        val payload = JSONObject()
        payload.put("session_id", sessionId); blackBoxSessionId?.let { payload.put("blackbox_session_id", it) }
        payload.put("client_time", Instant.now().toString()); payload.put("reason", reason)
        // A field is left out entirely when its key is missing, marked unavailable, or fails to
        // parse, so "batteryPct=NA" produces no battery_pct.
        fun <T : Any> put(from: String, to: String, parse: (String) -> T?) { kv[from]?.takeIf { !unavailable(it) }?.let(parse)?.let { payload.put(to, it) } }
        // Only the exact strings "true" and "false" are accepted, so "TRUE" or "1" leaves the
        // field out.
        fun bool(from: String, to: String) { kv[from]?.takeIf { !unavailable(it) }?.toBooleanStrictOrNull()?.let { payload.put(to, it) } }
        put("serviceUptimeMs", "service_uptime_ms", this::toLongOrNull); put("batteryPct", "battery_pct", this::toDoubleOrNull); bool("charging", "charging"); put("batteryTempC", "battery_temp_c", this::toDoubleOrNull)
        // A missing key becomes blank through orEmpty and is then treated as unavailable; org.json
        // removes a key that is put with null, so these fields are also omitted rather than
        // written as null.
        payload.put("thermal_status_raw", kv["thermalStatusRaw"].orEmpty().takeUnless{unavailable(it)}); payload.put("thermal_status_name", kv["thermalStatusName"].orEmpty().takeUnless{unavailable(it)}); put("thermalHeadroom","thermal_headroom", this::toDoubleOrNull)
        listOf("systemAvailMemMb" to "system_avail_mem_mb","systemTotalMemMb" to "system_total_mem_mb","systemThresholdMb" to "system_threshold_mb").forEach{put(it.first,it.second,this::toLongOrNull)}; bool("systemLowMemory","system_low_memory")
        listOf("appPssMb" to "app_pss_mb","javaHeapUsedMb" to "java_heap_used_mb","javaHeapMaxMb" to "java_heap_max_mb","appCpuTimeDeltaMs" to "app_cpu_time_delta_ms").forEach{put(it.first,it.second,this::toLongOrNull)}; put("appCpuOneCorePctApprox","app_cpu_one_core_pct_approx",this::toDoubleOrNull)
        listOf("ocrCount" to "ocr_count","ocrMinMs" to "ocr_min_ms","ocrMaxMs" to "ocr_max_ms","publishLatencyCount" to "publish_latency_count","publishLatencyMinMs" to "publish_latency_min_ms","publishLatencyMaxMs" to "publish_latency_max_ms","evaluationsCreated" to "evaluations_created","captureRequested" to "capture_requested","captureCoalesced" to "capture_coalesced","cleanConfirmed" to "clean_confirmed","cleanWatchdogAborted" to "clean_watchdog_aborted","ocrStarted" to "ocr_started","ocrFinished" to "ocr_finished","parserOk" to "parser_ok","parserNoCard" to "parser_no_card","economyOk" to "economy_ok","bubblesShown" to "bubbles_shown","vidaUnicaBlocked" to "vida_unica_blocked","radarPresent" to "radar_present","radarAbsent" to "radar_absent","radarIndeterminate" to "radar_indeterminate","radarAbsentHide" to "radar_absent_hide").forEach{put(it.first,it.second,this::toLongOrNull)}
        put("ocrMeanMs","ocr_mean_ms",this::toDoubleOrNull); put("publishLatencyMeanMs","publish_latency_mean_ms",this::toDoubleOrNull)
        val stat = StatFs(appContext.filesDir.absolutePath); payload.put("storage_free_bytes", stat.availableBytes); payload.put("storage_total_bytes", stat.totalBytes)
        // The age is clamped at zero, so a wall clock set back behind the oldest entry's timestamp
        // gives 0 instead of a negative number.
        val stats = outbox.stats(); payload.put("outbox_pending_count", stats.pendingCount); payload.put("outbox_pending_bytes", stats.pendingBytes); stats.oldestCreatedAtMs?.let { payload.put("outbox_oldest_age_ms", (System.currentTimeMillis()-it).coerceAtLeast(0L)) }
        outbox.enqueue("health", 2, TelemetryV2Priority.ROUTINE_HEALTH, payload.toString())
        // The scheduler is woken only after the enqueue, so the work it triggers can already see
        // this event.
        TelemetryV2WorkScheduler.wake(appContext)
    }
    fun close() = outbox.close()

    /**
     * These are the markers a snapshot uses for values it could not read.
     */
    private fun unavailable(v: String): Boolean = v.isBlank() || v == "NA" || v == "UNAVAILABLE"
    private fun toLongOrNull(v: String): Long? = v.toLongOrNull()
    private fun toDoubleOrNull(v: String): Double? = v.toDoubleOrNull()
}
