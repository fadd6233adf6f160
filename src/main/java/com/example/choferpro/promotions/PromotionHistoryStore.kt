/*
 * Keeps a rolling history of promotion sessions as one JSON array string under the "records" key
 * in private shared preferences. upsert replaces any entry with the same session id, appends the
 * new one at the end and trims the history to the newest 20. list parses that array back
 * tolerantly, skipping or defaulting malformed fields, and returns it newest first. The two
 * methods share only the stored string, so the field names upsert writes must match the ones list
 * reads.
 */
package com.example.choferpro.promotions

import android.content.Context

import com.example.choferpro.promotions.domain.PromotionMode

import java.time.Instant

import org.json.JSONArray
import org.json.JSONObject

class PromotionHistoryStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("NextLabPromotionsHistory", Context.MODE_PRIVATE)

    /**
     * Returns a reversed view, so the entry upsert appended last comes first. A missing or
     * unparseable array yields an empty list.
     */
    fun list(): List<PromotionHistoryRecord> {
        val json = try { JSONArray(prefs.getString("records", "[]")) } catch (_: Throwable) { JSONArray() }
        val records = mutableListOf<PromotionHistoryRecord>()
        
        for (i in 0 until json.length()) {
            val obj = json.optJSONObject(i) ?: continue
            
            // optString gives an empty string for a missing key, and Instant.parse rejects it.
            // Entries without a valid start are therefore dropped entirely.
            val startedAt = try {
                obj.optString("started_at")?.let { Instant.parse(it) }
            } catch (_: Throwable) {
                null
            } ?: continue

            // An absent or unknown mode name falls back to GONG instead of dropping the entry.
            val mode = try {
                PromotionMode.valueOf(obj.optString("mode"))
            } catch (_: Throwable) {
                PromotionMode.GONG
            }

            val durationMinutes = obj.optInt("duration_minutes")
            // Without a parseable end, the end is derived from the start; for example,
            // duration_minutes 30 gives startedAt plus 1800 seconds.
            val endedAt = try {
                obj.optString("ended_at")?.let { Instant.parse(it) }
            } catch (_: Throwable) {
                null
            } ?: startedAt.plusSeconds(durationMinutes * 60L)

            // upsert stores trip_records as a nested array, and reading it as a string then
            // parsing it again yields the same array. Any failure leaves the session with no
            // trips.
            val tripsJson = try {
                JSONArray(obj.optString("trip_records", "[]"))
            } catch (_: Throwable) {
                JSONArray()
            }

            val tripsList = mutableListOf<PromotionTripRecord>()
            for (j in 0 until tripsJson.length()) {
                val t = tripsJson.optJSONObject(j) ?: continue

                // Trips without a valid accepted_at are skipped. number defaults to the 1-based
                // position, and finishedAt stays null when it is blank or invalid.
                val tStarted = try {
                    t.optString("accepted_at")?.let { Instant.parse(it) }
                } catch (_: Throwable) {
                    null
                } ?: continue

                tripsList.add(
                    PromotionTripRecord(
                        number = t.optInt("number", j + 1),
                        acceptedAt = tStarted,
                        finishedAt = t.optString("finished_at", "")
                            .takeIf { it.isNotBlank() }
                            ?.let { try { Instant.parse(it) } catch (_: Throwable) { null } }
                    )
                )
            }

            records.add(
                PromotionHistoryRecord(
                    sessionId = obj.optString("session_id"),
                    mode = mode,
                    targetTrips = obj.optInt("target_trips"),
                    durationMinutes = durationMinutes,
                    startedAt = startedAt,
                    endedAt = endedAt,
                    completedTrips = obj.optInt("completed_trips"),
                    acceptedTrips = obj.optInt("accepted_trips"),
                    trips = tripsList,
                    status = obj.optString("status", "FINALIZADA")
                )
            )
        }
        return records.asReversed()
    }

    /**
     * Any entry with the same session id is removed before the new one is appended. Saving a
     * session again therefore moves it to the newest position instead of duplicating it.
     */
    fun upsert(session: PromotionSessionRecord, status: String, endedAt: Instant = Instant.now()) {
        val current = try { JSONArray(prefs.getString("records", "[]")) } catch (_: Throwable) { JSONArray() }
        val next = JSONArray()
        for (index in 0 until current.length()) {
            val item = current.optJSONObject(index) ?: continue
            if (item.optString("session_id") != session.id) next.put(item)
        }
        // Si la promoción reportó objetivo completado, fijar endedAt al instante exacto en que se alcanzó
        val actualEndedAt = if (session.completedTrips >= session.targetTrips && session.objectiveReachedAt != null) {
            session.objectiveReachedAt
        } else {
            endedAt
        }
        val tripsArray = JSONArray()
        session.trips.forEach { t ->
            tripsArray.put(JSONObject().apply {
                put("number", t.number)
                put("accepted_at", t.acceptedAt.toString())
                t.finishedAt?.let { put("finished_at", it.toString()) }
            })
        }
        next.put(
            JSONObject().apply {
                put("session_id", session.id)
                put("mode", session.mode.name)
                put("target_trips", session.targetTrips)
                // Duration is stored in whole minutes by integer division of the start-to-deadline
                // span; for example, 2730 seconds becomes 45.
                put("duration_minutes", ((session.deadline.epochSecond - session.startedAt.epochSecond) / 60).toInt())
                put("started_at", session.startedAt.toString())
                put("ended_at", actualEndedAt.toString())
                put("completed_trips", session.completedTrips)
                put("accepted_trips", session.acceptedTrips)
                put("trip_records", tripsArray)
                put("status", status)
            }
        )
        // Conserva sólo las últimas 20 sesiones.
        val bounded = JSONArray()
        // With 23 entries, start is 3, so indices 3 to 22 are kept and the three oldest entries
        // are dropped.
        val start = (next.length() - 20).coerceAtLeast(0)
        for (index in start until next.length()) bounded.put(next.getJSONObject(index))
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a list call made right after sees the new array.
        prefs.edit().putString("records", bounded.toString()).apply()
    }
}
