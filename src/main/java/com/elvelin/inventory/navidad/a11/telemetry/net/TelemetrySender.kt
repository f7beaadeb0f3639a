/*
 * Sends one telemetry POST on the IO dispatcher and turns every outcome, answer or exception, into
 * a Boolean. The encrypted body is what goes over the wire; the unencrypted body appears only in
 * the internal telemetry log line next to the status code.
 */
package com.elvelin.inventory.navidad.a11.telemetry.net

import com.elvelin.inventory.navidad.a11.telemetry.logger.getInternalTelemetry
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/** Posts a JWE body to a telemetry endpoint. */
class TelemetrySender {
    /** @return true on a 2xx answer; false on any other answer or error. Never throws. */
    suspend fun post(url: String, body: String, unencryptedBody: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/jose")
                // Written as US-ASCII, which holds a JWE compact serialisation in full, since it
                // is made only of base64url parts and dots.
                connection.outputStream.use { it.write(body.toByteArray(Charsets.US_ASCII)) }
                // Reading responseCode sends the request and waits for the answer, bounded by the
                // 15-second read timeout.
                val code = connection.responseCode
                Timber.getInternalTelemetry().d("[TelemetrySender] POST $url -> $code, event: $unencryptedBody")
                code in 200..299
            } finally {
                // The connection is released on success and on error alike, before the catch below
                // logs.
                connection.disconnect()
            }
        } catch (e: Exception) {
            // Any exception becomes false, including a malformed URL, a refused connection or a
            // timeout.
            Timber.getInternalTelemetry().w(e, "[TelemetrySender] POST $url failed")
            false
        }
    }

    private companion object {
        const val TIMEOUT_MS = 15_000
    }
}
