// Stand-in for the user service (the "kv-api" backend) that GalneroUserApiClient calls: a small
// HTTPS server on localhost, with a self-signed certificate for "localhost" made at start, that
// answers auth_pgs_exchange_code_for_token and add_trusted_identity from what each request holds.
package com.galnero.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.math.BigInteger
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Date
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.json.JSONObject

/**
 * [start] listens on a free port of localhost and makes HTTPS connections of this process trust the
 * server's certificate; [close] stops it and restores the previous trust. [env] is the value that
 * points GalneroUserApiClient here: its URLs become https://localhost:PORT/standin-kv-api.../api/v6/NAME.
 */
class UserServiceStandIn : Closeable {
    private lateinit var server: HttpsServer
    private var previousFactory: SSLSocketFactory? = null

    val port: Int get() = server.address.port
    val env: String get() = "localhost:$port/standin"

    fun start(): UserServiceStandIn {
        val ssl = selfSignedContext()
        server = HttpsServer.create(InetSocketAddress("localhost", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/") { answer(it) }
        server.start()
        previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        return this
    }

    override fun close() {
        server.stop(0)
        previousFactory?.let { HttpsURLConnection.setDefaultSSLSocketFactory(it) }
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val (status, body) = when {
            exchange.requestMethod != "POST" -> 405 to error(405, "only POST is served")
            path.endsWith("/api/v6/auth_pgs_exchange_code_for_token") -> 200 to call(exchange, ::exchangeCode)
            path.endsWith("/api/v6/add_trusted_identity") -> 200 to call(exchange, ::addTrustedIdentity)
            else -> 404 to error(404, "no endpoint at $path")
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** Reads {"meta", "content"} and answers {"meta", "content"}, or {"error"} when the request is bad. */
    private fun call(exchange: HttpExchange, endpoint: (JSONObject, JSONObject) -> JSONObject): JSONObject {
        val request = try {
            JSONObject(exchange.requestBody.bufferedReader().readText())
        } catch (e: Exception) {
            return error(400, "request body is not JSON")
        }
        val meta = request.optJSONObject("meta")
        val content = request.optJSONObject("content")
        if (meta == null || content == null) return error(400, "request needs meta and content")
        return try {
            val serverMeta = JSONObject()
                .put("api_ver", meta.optString("api_ver"))
                .put("app_id", meta.optString("app_id"))
                .put("server_time", System.currentTimeMillis())
            JSONObject().put("meta", serverMeta).put("content", endpoint(meta, content))
        } catch (e: IllegalArgumentException) {
            error(400, e.message ?: "bad request")
        }
    }

    /** The same auth code always names the same user; each exchange gets a new session token. */
    private fun exchangeCode(meta: JSONObject, content: JSONObject): JSONObject {
        val code = content.optString("auth_code")
        require(code.isNotEmpty()) { "auth_code is missing" }
        val userId = "pgs-" + sha256(code).take(8).joinToString("") { "%02x".format(it) }
        val token = ByteArray(24).also { SecureRandom().nextBytes(it) }
        return JSONObject()
            .put("user_id", userId)
            .put("app_id", meta.optString("app_id"))
            .put("token", Base64.getUrlEncoder().withoutPadding().encodeToString(token))
    }

    /** Accepts a compact ES256 JWS (header.payload.signature, 64-byte r||s) and trusts its subject. */
    private fun addTrustedIdentity(meta: JSONObject, content: JSONObject): JSONObject {
        val parts = content.optString("token").split(".")
        require(parts.size == 3) { "token is not header.payload.signature" }
        val decoder = Base64.getUrlDecoder()
        val header = JSONObject(String(decoder.decode(parts[0]), Charsets.UTF_8))
        val payload = JSONObject(String(decoder.decode(parts[1]), Charsets.UTF_8))
        require(header.optString("alg") == "ES256") { "token alg must be ES256" }
        require(decoder.decode(parts[2]).size == 64) { "token signature is not an ES256 JOSE signature" }
        return JSONObject()
            .put("trusted_user_id", payload.optString("sub"))
            .put("app_id", meta.optString("app_id"))
    }

    private fun error(code: Int, message: String) =
        JSONObject().put("error", JSONObject().put("code", code).put("message", message))

    private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))

    private fun selfSignedContext(): SSLContext {
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val name = X500Name("CN=localhost")
        val now = System.currentTimeMillis()
        val holder = JcaX509v3CertificateBuilder(
            name, BigInteger.valueOf(now), Date(now - 60_000), Date(now + 86_400_000), name, keys.public
        ).addExtension(Extension.subjectAlternativeName, false, GeneralNames(GeneralName(GeneralName.dNSName, "localhost")))
            .build(JcaContentSignerBuilder("SHA256withECDSA").build(keys.private))
        val cert = JcaX509CertificateConverter().getCertificate(holder)
        val password = CharArray(0)
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("localhost", keys.private, password, arrayOf(cert))
        }
        val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(store, password) }.keyManagers
        val trustManagers = TrustManagerFactory.getInstance("PKIX").apply { init(store) }.trustManagers
        return SSLContext.getInstance("TLS").apply { init(keyManagers, trustManagers, null) }
    }
}
