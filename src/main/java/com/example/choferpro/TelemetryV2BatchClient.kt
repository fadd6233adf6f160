/*
 * Posts up to 100 outbox items as one bearer-authenticated JSON batch and turns the outcome into a
 * TelemetryV2BatchResult. The event id, type and schema version are added to each item's payload
 * JSON. A 2xx body goes through parseAck, 401 and 403 become AuthFailure, and other statuses or
 * any exception inside the try become Retryable. Only the require checks throw to the caller.
 */
package com.example.choferpro

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class TelemetryV2BatchClient(
    // The system property points the client at another batch server, such as a local replacement.
    private val endpoint: String = System.getProperty("choferpro.telemetry.endpoint") ?: "https://api.fleet-app.example/v2/telemetry/batch"
) {
    fun send(items: List<TelemetryV2OutboxItem>, idToken: String): TelemetryV2BatchResult {
        // A violation throws IllegalArgumentException before the try, rather than returning
        // Retryable.
        require(items.isNotEmpty() && items.size <= 100)
        require(idToken.isNotBlank())

        var connection: HttpURLConnection? = null
        return try {
            val body = JSONObject().put(
                "items",
                JSONArray().apply {
                    items.forEach { item ->
                        put(
                            JSONObject(item.payloadJson).apply {
                                put("event_id", item.eventId)
                                put("type", item.kind)
                                put("schema_version", item.schemaVersion)
                            }
                        )
                    }
                }
            ).toString()

            val openedConnection =
                (URL(endpoint).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 10_000
                    readTimeout = 10_000
                    doOutput = true
                    setRequestProperty("Authorization", "Bearer $idToken")
                    setRequestProperty("Content-Type", "application/json")
                }

            openedConnection.outputStream.use { output ->
                output.write(body.toByteArray(Charsets.UTF_8))
            }
            // The connection is only disconnected in finally once the request body has been written.
            connection = openedConnection

            val status = connection.responseCode
            // A missing error stream leaves the response empty through the safe calls and orEmpty.
            val stream = if (status in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            val response = stream
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()

            // A 500, for example, yields Retryable(500, "HTTP_500").
            when {
                status in 200..299 -> {
                    // An empty or non-JSON 2xx body makes parseAck throw, so it ends as Retryable
                    // with a null status.
                    TelemetryV2BatchResult.Ack(parseAck(response))
                }
                status == HttpURLConnection.HTTP_UNAUTHORIZED ||
                    status == HttpURLConnection.HTTP_FORBIDDEN -> {
                    TelemetryV2BatchResult.AuthFailure(status)
                }
                else -> TelemetryV2BatchResult.Retryable(status, "HTTP_$status")
            }
        } catch (error: Exception) {
            // A null status marks a failure without a usable response, and the reason is the
            // exception's simple class name, such as SocketTimeoutException after the 10-second
            // timeouts.
            TelemetryV2BatchResult.Retryable(null, error.javaClass.simpleName)
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Missing arrays count as empty and blank ids are dropped, so
     * {"accepted":["a",""],"rejected":[{"event_id":"b"}]} gives accepted {a} and rejected {b to
     * "rejected"}.
     */
    internal fun parseAck(response: String): TelemetryV2BatchAck {
        val root = JSONObject(response)
        val acceptedArray = root.optJSONArray("accepted") ?: JSONArray()
        val rejectedArray = root.optJSONArray("rejected") ?: JSONArray()

        val accepted = buildSet {
            for (index in 0 until acceptedArray.length()) {
                acceptedArray.optString(index, "")
                    .takeIf { it.isNotBlank() }
                    ?.let(::add)
            }
        }

        val rejected = buildMap {
            for (index in 0 until rejectedArray.length()) {
                // Non-object entries are skipped, and a repeated event_id keeps the last error.
                val item = rejectedArray.optJSONObject(index) ?: continue
                val id = item.optString("event_id", "")
                if (id.isNotBlank()) {
                    put(id, item.optString("error", "rejected"))
                }
            }
        }

        return TelemetryV2BatchAck(accepted = accepted, rejected = rejected)
    }
}
