/*
 * A SQLite outbox that stores telemetry payloads until they are delivered, with side tables for
 * rejected items and delivery outcomes. Items enter through enqueue with zero attempts and are due
 * at their creation time. peekReady returns due rows by priority, then age; markAttempt counts an
 * attempt and sets the next due time; acknowledge deletes a row; quarantine moves it to
 * dead_letter. recordDelivery writes one audit row per event id, and stats, deadLetterCount and
 * earliestNextAttemptAtMs report aggregates. All three tables share one database file, and every
 * write that touches more than one row runs in a single transaction.
 */
package com.example.choferpro

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID
import org.json.JSONObject

/**
 * Only the application context is handed to the helper, so it keeps no reference to a
 * shorter-lived context.
 */
class TelemetryV2Outbox(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    DB_NAME,
    null,
    DB_VERSION
) {
    /**
     * A fresh install builds the full version-3 schema here, so onUpgrade never runs for it.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE $TABLE (
                event_id TEXT PRIMARY KEY NOT NULL,
                kind TEXT NOT NULL,
                schema_version INTEGER NOT NULL,
                priority INTEGER NOT NULL,
                created_at_ms INTEGER NOT NULL,
                payload_json TEXT NOT NULL,
                attempts INTEGER NOT NULL DEFAULT 0,
                next_attempt_at_ms INTEGER NOT NULL,
                size_bytes INTEGER NOT NULL
            )
            """.trimIndent()
        )
        // The index columns match peekReady's filter on next_attempt_at_ms and its priority DESC,
        // created_at_ms ASC ordering.
        db.execSQL("CREATE INDEX idx_outbox_ready ON $TABLE(next_attempt_at_ms, priority DESC, created_at_ms ASC)")
        createDeadLetterTable(db)
        createDeliveryAuditTable(db)
    }

    /**
     * Each step tests oldVersion on its own. A version-1 database gets both tables, while a
     * version-2 one gets only the audit table. The IF NOT EXISTS clauses make a repeated step
     * harmless.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) createDeadLetterTable(db)
        if (oldVersion < 3) createDeliveryAuditTable(db)
    }

    /**
     * Holds the outbox columns except next_attempt_at_ms, plus the rejection time and reason that
     * quarantine supplies.
     */
    private fun createDeadLetterTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $DEAD_TABLE (
                event_id TEXT PRIMARY KEY NOT NULL,
                kind TEXT NOT NULL,
                schema_version INTEGER NOT NULL,
                priority INTEGER NOT NULL,
                created_at_ms INTEGER NOT NULL,
                payload_json TEXT NOT NULL,
                attempts INTEGER NOT NULL,
                size_bytes INTEGER NOT NULL,
                rejected_at_ms INTEGER NOT NULL,
                reason TEXT NOT NULL
            )
            """.trimIndent()
        )
    }

    /**
     * The session columns are nullable because recordDelivery fills them only when the payload has
     * non-blank values.
     */
    private fun createDeliveryAuditTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $DELIVERY_TABLE (
                event_id TEXT PRIMARY KEY NOT NULL,
                kind TEXT NOT NULL,
                session_id TEXT,
                blackbox_session_id TEXT,
                outcome TEXT NOT NULL,
                reason TEXT,
                attempts INTEGER NOT NULL,
                recorded_at_ms INTEGER NOT NULL
            )
            """.trimIndent()
        )
        // Indexes audit rows by blackbox session, then by recording time.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_delivery_audit_blackbox ON $DELIVERY_TABLE(blackbox_session_id, recorded_at_ms)")
    }

    /**
     * Persists one item in the outbox and returns its event_id. A routine health
     * item that would push the outbox over the pressure limit first drops all
     * pending routine health items. Inserting an existing event_id throws.
     */
    fun enqueue(
        kind: String,
        schemaVersion: Int,
        priority: TelemetryV2Priority,
        payloadJson: String,
        createdAtMs: Long = System.currentTimeMillis(),
        eventId: String = UUID.randomUUID().toString()
    ): String {
        require(kind.isNotBlank())
        require(schemaVersion > 0)
        // The parsed UUID is discarded. The call only makes a malformed eventId throw
        // IllegalArgumentException before anything is written.
        UUID.fromString(eventId)
        // Kotlin's toByteArray encodes as UTF-8, so a multi-byte character counts more than once.
        // The limit of 262144 equals 256 × 1024.
        val sizeBytes = payloadJson.toByteArray().size
        require(sizeBytes <= 262144) {
            "Telemetry V2 item exceeds 256 KiB"
        }
        val values = ContentValues().apply {
            put("event_id", eventId)
            put("kind", kind)
            put("schema_version", schemaVersion)
            put("priority", priority.wireValue)
            put("created_at_ms", createdAtMs)
            put("payload_json", payloadJson)
            put("attempts", 0)
            // A new item is due as soon as it is created.
            put("next_attempt_at_ms", createdAtMs)
            put("size_bytes", sizeBytes)
        }
        val db = writableDatabase
        // The pressure check, the routine-health purge and the insert must commit together or not
        // at all.
        db.beginTransaction()
        try {
            if (priority == TelemetryV2Priority.ROUTINE_HEALTH) {
                // Without COALESCE, an empty outbox would yield NULL instead of 0.
                val currentBytes = db.rawQuery("SELECT COALESCE(SUM(size_bytes), 0) FROM $TABLE", null).use { cursor ->
                    check(cursor.moveToFirst())
                    cursor.getLong(0)
                }
                // The sum covers items of every priority, but only routine-health rows are purged,
                // so the outbox can stay above the limit afterwards. For example, 8388000 stored
                // bytes plus a 1000-byte item gives 8389000, which exceeds 8388608 and triggers
                // the purge.
                if (currentBytes + sizeBytes > ROUTINE_HEALTH_PRESSURE_BYTES) {
                    db.delete(
                        TABLE,
                        "priority = ?",
                        arrayOf(TelemetryV2Priority.ROUTINE_HEALTH.wireValue.toString())
                    )
                }
            }
            // A duplicate event_id makes insertOrThrow throw. setTransactionSuccessful is then
            // skipped, so any purge above is rolled back as well.
            check(db.insertOrThrow(TABLE, null, values) != -1L)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return eventId
    }

    /**
     * Returns at most limit rows whose due time is at or before nowMs. The highest priority wire
     * value comes first, and ties go to the oldest item.
     */
    fun peekReady(nowMs: Long, limit: Int): List<TelemetryV2OutboxItem> {
        require(limit in 1..100)
        val result = mutableListOf<TelemetryV2OutboxItem>()
        readableDatabase.query(
            TABLE, null, "next_attempt_at_ms <= ?", arrayOf(nowMs.toString()),
            null, null, "priority DESC, created_at_ms ASC", limit.toString()
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Priority is kept as the raw stored wire value, not converted back to the enum.
                result += TelemetryV2OutboxItem(
                    eventId = cursor.getString(cursor.getColumnIndexOrThrow("event_id")),
                    kind = cursor.getString(cursor.getColumnIndexOrThrow("kind")),
                    schemaVersion = cursor.getInt(cursor.getColumnIndexOrThrow("schema_version")),
                    priority = cursor.getInt(cursor.getColumnIndexOrThrow("priority")),
                    createdAtMs = cursor.getLong(cursor.getColumnIndexOrThrow("created_at_ms")),
                    payloadJson = cursor.getString(cursor.getColumnIndexOrThrow("payload_json")),
                    attempts = cursor.getInt(cursor.getColumnIndexOrThrow("attempts")),
                    nextAttemptAtMs = cursor.getLong(cursor.getColumnIndexOrThrow("next_attempt_at_ms")),
                    sizeBytes = cursor.getInt(cursor.getColumnIndexOrThrow("size_bytes"))
                )
            }
        }
        return result
    }

    /** Returns false when no outbox row matched the event id. */
    fun markAttempt(eventId: String, nextAttemptAtMs: Long): Boolean {
        // execSQL reports no row count. Reading changes() inside the same transaction gives the
        // count from this UPDATE.
        val db = writableDatabase
        db.beginTransaction()
        return try {
            db.execSQL(
                "UPDATE $TABLE SET attempts = attempts + 1, next_attempt_at_ms = ? WHERE event_id = ?",
                arrayOf(nextAttemptAtMs, eventId)
            )
            db.rawQuery("SELECT changes()", null).use { cursor ->
                val changed = cursor.moveToFirst() && cursor.getInt(0) == 1
                // The transaction commits even when no row matched, because there is nothing to
                // undo.
                db.setTransactionSuccessful()
                changed
            }
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Moves one outbox row into the dead-letter table. The dead-letter insert
     * and the outbox delete are committed in one transaction. Returns false
     * when the row is missing or the dead-letter insert was ignored.
     */
    fun quarantine(eventId: String, reason: String, rejectedAtMs: Long): Boolean {
        // The reason must be non-blank and is cut to 512 characters before it is stored.
        require(reason.isNotBlank())
        val db = writableDatabase
        db.beginTransaction()
        return try {
            val moved = db.rawQuery(
                """
                SELECT event_id,kind,schema_version,priority,created_at_ms,
                       payload_json,attempts,size_bytes
                FROM $TABLE WHERE event_id = ?
                """.trimIndent(),
                arrayOf(eventId)
            ).use { cursor ->
                if (!cursor.moveToFirst()) {
                    // A missing row commits an empty transaction and returns false.
                    false
                } else {
                    val values = ContentValues().apply {
                        put("event_id", cursor.getString(0))
                        put("kind", cursor.getString(1))
                        put("schema_version", cursor.getInt(2))
                        put("priority", cursor.getInt(3))
                        put("created_at_ms", cursor.getLong(4))
                        put("payload_json", cursor.getString(5))
                        put("attempts", cursor.getInt(6))
                        put("size_bytes", cursor.getInt(7))
                        put("rejected_at_ms", rejectedAtMs)
                        put("reason", reason.take(512))
                    }
                    // CONFLICT_IGNORE returns -1 when dead_letter already holds this event_id. The
                    // outbox row then stays where it is.
                    db.insertWithOnConflict(
                        DEAD_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE
                    ) != -1L
                }
            }
            if (moved) {
                // If the delete does not remove exactly one row, the check throws and the
                // dead-letter insert is rolled back.
                check(db.delete(TABLE, "event_id = ?", arrayOf(eventId)) == 1)
            }
            db.setTransactionSuccessful()
            moved
        } finally {
            db.endTransaction()
        }
    }

    /**
     * COUNT(*) always yields one row, even for an empty table.
     */
    fun deadLetterCount(): Long = readableDatabase
        .rawQuery("SELECT COUNT(*) FROM $DEAD_TABLE", null)
        .use { cursor ->
            check(cursor.moveToFirst())
            cursor.getLong(0)
        }

    /**
     * Returns true only when one row was removed, so a second call for the same id returns false.
     * It writes no audit row; that is recordDelivery's job.
     */
    fun acknowledge(eventId: String): Boolean =
        writableDatabase.delete(TABLE, "event_id = ?", arrayOf(eventId)) == 1

    fun recordDelivery(
        item: TelemetryV2OutboxItem,
        outcome: String,
        reason: String? = null,
        recordedAtMs: Long = System.currentTimeMillis()
    ): Boolean {
        // The outcome must be one of the three listed strings.
        require(outcome in setOf("ACKNOWLEDGED", "REJECTED", "RETRYING"))
        // If payloadJson is not a JSON object, this throws JSONException before anything is
        // written.
        val payload = JSONObject(item.payloadJson)
        val values = ContentValues().apply {
            put("event_id", item.eventId)
            put("kind", item.kind)
            // A missing or blank session id is left out, which leaves the column NULL.
            payload.optString("session_id", "").takeIf { it.isNotBlank() }?.let { put("session_id", it) }
            payload.optString("blackbox_session_id", "").takeIf { it.isNotBlank() }?.let { put("blackbox_session_id", it) }
            put("outcome", outcome)
            if (!reason.isNullOrBlank()) put("reason", reason.take(512))
            put("attempts", item.attempts)
            put("recorded_at_ms", recordedAtMs)
        }
        // CONFLICT_REPLACE makes a later record for the same event overwrite the earlier one, so
        // each event keeps only its latest outcome.
        return writableDatabase.insertWithOnConflict(
            DELIVERY_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE
        ) != -1L
    }

    /**
     * The earliest due time across the outbox. It can lie in the past, and it is null when the
     * outbox is empty because MIN then returns NULL.
     */
    fun earliestNextAttemptAtMs(): Long? = readableDatabase
        .rawQuery("SELECT MIN(next_attempt_at_ms) FROM $TABLE", null)
        .use { cursor ->
            check(cursor.moveToFirst())
            if (cursor.isNull(0)) null else cursor.getLong(0)
        }

    /**
     * Reads count, total bytes and oldest creation time in one query. The oldest time is null when
     * the outbox is empty.
     */
    fun stats(): TelemetryV2OutboxStats = readableDatabase
        .rawQuery(
            "SELECT COUNT(*), COALESCE(SUM(size_bytes), 0), MIN(created_at_ms) FROM $TABLE",
            null
        )
        .use { cursor ->
            check(cursor.moveToFirst())
            TelemetryV2OutboxStats(
                pendingCount = cursor.getLong(0),
                pendingBytes = cursor.getLong(1),
                oldestCreatedAtMs = if (cursor.isNull(2)) null else cursor.getLong(2)
            )
        }

    companion object {
        private const val DB_NAME = "choferpro_telemetry_v2.db"
        private const val DB_VERSION = 3
        private const val TABLE = "outbox"
        private const val DEAD_TABLE = "dead_letter"
        private const val DELIVERY_TABLE = "delivery_audit"
        /**
         * The limit is 8 MiB, or 8388608 bytes, measured over all pending outbox rows.
         */
        private const val ROUTINE_HEALTH_PRESSURE_BYTES = 8L * 1024L * 1024L
    }
}
