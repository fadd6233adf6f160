/*
 * Keeps one promotion session in private SharedPreferences and applies GONG-mode trip events to
 * it. Each event method loads the session through current(), builds a changed copy and writes it
 * back with persist(), so the stored keys are the only state the calls share. start() must run
 * first, because current() gives null until an id and both timestamps are stored; stop() only
 * deactivates the session, while clear() erases it.
 */
package com.example.choferpro.promotions

import android.content.Context
import android.content.SharedPreferences
import com.example.choferpro.promotions.domain.PromotionMode
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.util.UUID

class PromotionSessionStore(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences("NextLabPromotions", Context.MODE_PRIVATE)

    /**
     * Returns null when the id is missing or either timestamp fails to parse. An unreadable mode
     * falls back to GONG.
     */
    fun current(): PromotionSessionRecord? {
        val id = prefs.getString(KEY_ID, null) ?: return null
        val mode = runCatching { PromotionMode.valueOf(prefs.getString(KEY_MODE, PromotionMode.GONG.name)!!) }
            .getOrDefault(PromotionMode.GONG)
        val started = prefs.getString(KEY_STARTED_AT, null)?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return null
        val deadline = prefs.getString(KEY_DEADLINE, null)?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return null
        // A corrupt trip list loads as empty instead of failing the whole session.
        val tripsArray = runCatching { JSONArray(prefs.getString(KEY_TRIP_RECORDS, "[]")) }.getOrDefault(JSONArray())
        val trips = (0 until tripsArray.length()).mapNotNull { index ->
            val obj = tripsArray.optJSONObject(index) ?: return@mapNotNull null
            // Entries without a parseable accepted_at are dropped. A missing number defaults to
            // the entry's position, so the third entry becomes trip 3.
            val acceptedAt = runCatching { Instant.parse(obj.optString("accepted_at")) }.getOrNull() ?: return@mapNotNull null
            Pair(
                obj.optInt("number", index + 1),
                acceptedAt to obj.optString("finished_at", "").takeIf { it.isNotBlank() }?.let { runCatching { Instant.parse(it) }.getOrNull() },
            )
        }.map { (number, pair) ->
            PromotionTripRecord(number, pair.first, pair.second)
        }
        return PromotionSessionRecord(
            id = id,
            mode = mode,
            targetTrips = prefs.getInt(KEY_TARGET_TRIPS, 0),
            startedAt = started,
            deadline = deadline,
            completedTrips = prefs.getInt(KEY_COMPLETED_TRIPS, 0),
            acceptedTrips = prefs.getInt(KEY_ACCEPTED_TRIPS, 0),
            trips = trips,
            objectiveReachedAt = prefs.getString(KEY_OBJECTIVE_REACHED_AT, null)?.let { runCatching { Instant.parse(it) }.getOrNull() },
            active = prefs.getBoolean(KEY_ACTIVE, false),
        )
    }

    fun start(
        mode: PromotionMode,
        targetTrips: Int,
        durationMinutes: Int,
        now: Instant = Instant.now(),
    ): PromotionSessionRecord {
        // A target or duration that is not positive makes require throw before anything is
        // written.
        require(targetTrips > 0)
        require(durationMinutes > 0)
        // The multiplication is done in Long so large minute counts cannot overflow Int; for
        // example, 90 minutes puts the deadline 5400 seconds after now.
        val record = PromotionSessionRecord(
            id = UUID.randomUUID().toString(),
            mode = mode,
            targetTrips = targetTrips,
            startedAt = now,
            deadline = now.plusSeconds(durationMinutes * 60L),
        )
        // Overwrites the previous session's keys, zeroes both counters and removes
        // objectiveReachedAt, so the new session starts with its goal unmet.
        prefs.edit()
            .putString(KEY_ID, record.id)
            .putString(KEY_MODE, record.mode.name)
            .putInt(KEY_TARGET_TRIPS, record.targetTrips)
            .putString(KEY_STARTED_AT, record.startedAt.toString())
            .putString(KEY_DEADLINE, record.deadline.toString())
            .putInt(KEY_COMPLETED_TRIPS, 0)
            .putInt(KEY_ACCEPTED_TRIPS, 0)
            .putString(KEY_TRIP_RECORDS, "[]")
            .remove(KEY_OBJECTIVE_REACHED_AT)
            .putBoolean(KEY_ACTIVE, true)
            .apply()
        return record
    }

    fun stop() {
        // Leaves the counters and trips as they are. Every GONG event method treats an inactive
        // session as read-only.
        prefs.edit().putBoolean(KEY_ACTIVE, false).apply()
    }

    fun recordGongTrip(now: Instant = Instant.now()): PromotionSessionRecord? {
        // Accepts and finishes a trip with one timestamp. The finish step runs even when the
        // accept was refused, so it can close an earlier trip that is still open.
        if (recordGongAccepted(now) != null) {
            recordGongFinished(now)?.let { return it }
        }
        return current()
    }

    fun recordGongAccepted(now: Instant = Instant.now()): PromotionSessionRecord? {
        val current = current() ?: return null
        // The deadline check is strict, so an event at exactly the deadline is still accepted.
        if (!current.active || current.mode != PromotionMode.GONG || now.isAfter(current.deadline)) return current
        // Acceptances are capped at the target. With a target of 5, a sixth accept returns the
        // record unchanged.
        if (current.acceptedTrips >= current.targetTrips) return current
        val trip = PromotionTripRecord(current.acceptedTrips + 1, now)
        return persist(
            current.copy(
                acceptedTrips = current.acceptedTrips + 1,
                trips = current.trips + trip,
            ),
        )
    }

    fun recordGongFinished(now: Instant = Instant.now()): PromotionSessionRecord? {
        val current = current() ?: return null
        if (!current.active || current.mode != PromotionMode.GONG) return current
        // Closes the most recent trip that is still open; if no trip is open, the record is
        // returned unchanged. There is no deadline check here, so a trip accepted in time can
        // finish after the deadline.
        val targetIndex = current.trips.indexOfLast { it.finishedAt == null }.takeIf { it >= 0 } ?: return current
        val updatedTrips = current.trips.toMutableList()
        val target = updatedTrips[targetIndex]
        updatedTrips[targetIndex] = target.copy(target.number, target.acceptedAt, now, false)
        val completed = updatedTrips.count { it.finishedAt != null }
        // objectiveReachedAt is stamped only the first time completions reach the target. With a
        // target of 3 and two finished trips, finishing the third stamps now, and later finishes
        // keep that first stamp.
        return persist(
            current.copy(
                completedTrips = completed,
                trips = updatedTrips,
                objectiveReachedAt = if (completed >= current.targetTrips) current.objectiveReachedAt ?: now else current.objectiveReachedAt,
            ),
        )
    }

    fun undoLastGongEvent(): PromotionSessionRecord? {
        val current = current() ?: return null
        if (!current.active || current.mode != PromotionMode.GONG || current.trips.isEmpty()) return current
        // Removes the last trip whether it finished or not, so undoing a finished trip reverses
        // both its accept and its finish.
        val updatedTrips = current.trips.dropLast(1)
        val completed = updatedTrips.count { it.finishedAt != null }
        // Both counters are recounted from the shortened list, and falling below the target clears
        // the stamp. For example, a target of 2 with two finished trips goes back to one completed
        // trip and no stamp.
        return persist(
            current.copy(
                completedTrips = completed,
                acceptedTrips = updatedTrips.size,
                trips = updatedTrips,
                objectiveReachedAt = if (completed >= current.targetTrips) current.objectiveReachedAt else null,
            ),
        )
    }

    /**
     * Writes only the counters, the trip list and the objective time. The id, mode, deadline and
     * active flag stay as start() or stop() left them.
     */
    private fun persist(record: PromotionSessionRecord): PromotionSessionRecord {
        val array = JSONArray()
        record.trips.forEach { trip ->
            array.put(
                JSONObject().apply {
                    put("number", trip.number)
                    put("accepted_at", trip.acceptedAt.toString())
                    // Open trips leave out finished_at, and current() reads that back as null.
                    trip.finishedAt?.let { put("finished_at", it.toString()) }
                },
            )
        }
        val editor = prefs.edit()
            .putInt(KEY_COMPLETED_TRIPS, record.completedTrips)
            .putInt(KEY_ACCEPTED_TRIPS, record.acceptedTrips)
            .putString(KEY_TRIP_RECORDS, array.toString())
        if (record.objectiveReachedAt != null) {
            editor.putString(KEY_OBJECTIVE_REACHED_AT, record.objectiveReachedAt.toString())
        } else {
            editor.remove(KEY_OBJECTIVE_REACHED_AT)
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an immediate current() already sees these values.
        editor.apply()
        return record
    }

    fun clear() {
        // After clearing, current() returns null because the id key is gone.
        prefs.edit().clear().apply()
    }

    /**
     * These names are the stored format. Renaming one makes existing sessions unreadable or resets
     * that value to its default.
     */
    companion object {
        private const val KEY_ID = "id"
        private const val KEY_MODE = "mode"
        private const val KEY_TARGET_TRIPS = "targetTrips"
        private const val KEY_DEADLINE = "deadline"
        private const val KEY_STARTED_AT = "startedAt"
        private const val KEY_COMPLETED_TRIPS = "completedTrips"
        private const val KEY_ACCEPTED_TRIPS = "acceptedTrips"
        private const val KEY_TRIP_RECORDS = "tripRecords"
        private const val KEY_OBJECTIVE_REACHED_AT = "objectiveReachedAt"
        private const val KEY_ACTIVE = "active"
    }
}
