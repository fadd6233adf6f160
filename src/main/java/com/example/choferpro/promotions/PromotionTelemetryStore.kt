/*
 * Keeps a capped log of promotion telemetry as one JSON array string in private shared
 * preferences; record rewrites the whole array with the new event appended, and clear removes it.
 */
package com.example.choferpro.promotions

import android.content.Context
import android.content.SharedPreferences
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class PromotionTelemetryStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("NextLabPromotionsTelemetry", Context.MODE_PRIVATE)

    fun record(sessionId: String, event: String, fields: Map<String, Any?> = emptyMap(), at: Instant = Instant.now()) {
        // A missing or unparsable stored log falls back to an empty array instead of throwing.
        val current = runCatching { JSONArray(prefs.getString("events", "[]")) }.getOrDefault(JSONArray())
        val next = JSONArray()
        // Keep only the newest 199 stored events so the log holds at most 200 after this one is added.
        for (index in (current.length() - 199).coerceAtLeast(0) until current.length()) {
            next.put(current.getJSONObject(index))
        }
        next.put(JSONObject().apply {
            put("session_id", sessionId)
            put("event", event)
            put("client_time", at.toString())
            // Null values are dropped, and a field named session_id, event or client_time replaces
            // that standard value.
            fields.forEach { (key, value) -> value?.let { put(key, it) } }
        })
        prefs.edit().putString("events", next.toString()).apply()
    }

    fun clear() = prefs.edit().remove("events").apply()
}
