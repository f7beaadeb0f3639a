// Stand-in for the geolocation services GeoLocator asks (api.country.is and the like): a plain-HTTP
// server on localhost that answers GET / with {"ip": the caller's address, "country": "ZZ"}.
package com.galnero.standin

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import org.json.JSONObject

/** [url] is the address to put in GeoLocator.endpoints. It holds no address database, so every caller is in "ZZ" (unknown). */
class GeoServiceStandIn : Closeable {
    private lateinit var server: HttpServer

    val url: String get() = "http://localhost:${server.address.port}/"

    fun start(): GeoServiceStandIn {
        server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/") { exchange ->
            val address = exchange.remoteAddress.address
            val (status, body) = when {
                exchange.requestMethod != "GET" -> 405 to JSONObject().put("error", "only GET is served")
                exchange.requestURI.path != "/" -> 404 to JSONObject().put("error", "not found")
                else -> 200 to JSONObject()
                    .put("ip", address.hostAddress)
                    .put("country", "ZZ")
            }
            val bytes = body.toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        return this
    }

    override fun close() = server.stop(0)
}
