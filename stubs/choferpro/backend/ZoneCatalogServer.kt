// Stand-in for the destination-zone catalog server (GET /v1/geodata/catalog), which can't be had
// here: a small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) that serves a catalog
// file with an ETag and answers 304 when If-None-Match carries it. The app reaches it through the
// system property choferpro.catalog.url.
package choferpro.backend

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest

class ZoneCatalogServer(catalog: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    @Volatile private var body: ByteArray = catalog.readBytes()

    /** The If-None-Match of the last request, and how many requests came. */
    @Volatile var lastIfNoneMatch: String? = null
        private set
    @Volatile var requests = 0
        private set

    /** A status to answer instead of the catalog, as a failing server would. */
    @Volatile var failWith: Int? = null

    val url: String get() = "http://127.0.0.1:${server.address.port}/v1/geodata/catalog"

    val etag: String get() = "\"" + MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }.take(16) + "\""

    init {
        server.createContext("/v1/geodata/catalog") { exchange ->
            exchange.use {
                requests++
                lastIfNoneMatch = it.requestHeaders.getFirst("If-None-Match")
                val status = failWith
                when {
                    status != null -> it.sendResponseHeaders(status, -1)
                    lastIfNoneMatch == etag -> it.sendResponseHeaders(304, -1)
                    else -> {
                        it.responseHeaders.add("ETag", etag)
                        it.responseHeaders.add("Content-Type", "application/json")
                        it.sendResponseHeaders(200, body.size.toLong())
                        it.responseBody.use { out -> out.write(body) }
                    }
                }
            }
        }
        server.start()
    }

    /** Serves another catalog from now on, as a new release on the server. */
    fun publish(catalog: String) {
        body = catalog.toByteArray(Charsets.UTF_8)
    }

    override fun close() = server.stop(0)
}
