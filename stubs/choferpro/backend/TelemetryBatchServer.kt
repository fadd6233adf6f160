// Stand-in for the telemetry batch endpoint (POST /v2/telemetry/batch), which can't be had here:
// a small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver). It checks the bearer ID
// token against BackendStandIn, keeps each well-formed item and answers its event_id as accepted,
// and rejects malformed ones by event_id. The app reaches it through the system property
// choferpro.telemetry.endpoint.
package choferpro.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

class TelemetryBatchServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Every item accepted so far, as received. */
    val received: MutableList<JSONObject> = java.util.Collections.synchronizedList(ArrayList())

    val endpoint: String get() = "http://127.0.0.1:${server.address.port}/v2/telemetry/batch"

    init {
        server.createContext("/v2/telemetry/batch") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (exchange.requestMethod != "POST") return reply(exchange, 405, "{}")
        if (token == null || BackendStandIn.verificarIdToken(token) == null) return reply(exchange, 401, "{\"error\":\"unauthenticated\"}")
        val body = runCatching { JSONObject(exchange.requestBody.bufferedReader().readText()) }.getOrNull()
        val items = body?.optJSONArray("items") ?: return reply(exchange, 400, "{\"error\":\"bad_request\"}")
        val accepted = JSONArray()
        val rejected = JSONArray()
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val eventId = item.optString("event_id")
            val wellFormed = runCatching { UUID.fromString(eventId) }.isSuccess &&
                item.optString("type").isNotBlank() && item.optInt("schema_version") > 0
            when {
                wellFormed -> { received += item; accepted.put(eventId) }
                eventId.isNotBlank() -> rejected.put(JSONObject().put("event_id", eventId).put("error", "malformed"))
            }
        }
        reply(exchange, 200, JSONObject().put("accepted", accepted).put("rejected", rejected).toString())
    }

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
