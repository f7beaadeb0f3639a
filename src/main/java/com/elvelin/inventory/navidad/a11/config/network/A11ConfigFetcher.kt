/*
 * Fetches the config document over HTTP from a list of hosts, trying them in order on the IO
 * dispatcher. The common query parameters are encoded once per fetch and appended to each host
 * URL. A 2xx body is parsed with A11ConfigParser; any other status, exception or unreadable body
 * becomes a Failure. Each host's outcome is emitted to a replaying shared flow before the next
 * host is tried, and the first Success ends the fetch.
 */
package com.elvelin.inventory.navidad.a11.config.network

import com.elvelin.felis.base.logger.client
import com.elvelin.felis.core.networking.CommonQueryParamsProvider
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.navidad.a11.config.A11Config
import com.elvelin.inventory.navidad.a11.config.A11ConfigParser
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.withContext
import timber.log.Timber

/** Fetches the config document from the host URLs, in order, until one answers with it. */
class A11ConfigFetcher(
    private val hostUrls: List<String>,
    private val paramsProvider: CommonQueryParamsProvider,
) {
    sealed interface Event {
        class Success(val hostUrl: String, val config: A11Config) : Event

        /** A host that failed; an HTTP error puts its status and message in the error's context. */
        class Failure(val error: SiriusError) : Event
    }

    // Listeners start collecting asynchronously, so they still get this fetch's earlier events.
    private val eventFlow = MutableSharedFlow<Event>(replay = EVENT_REPLAY)
    val events: Flow<Event> = eventFlow.asSharedFlow()

    /** @return the fetched config, or null when no host gave one. */
    suspend fun fetch(): A11Config? = withContext(Dispatchers.IO) {
        // With no hosts, no event is emitted and null is returned at once.
        if (hostUrls.isEmpty()) return@withContext null
        // Null values are dropped and keys and values are URL-encoded, e.g. {a="x y", b=null}
        // gives "a=x+y".
        val query = paramsProvider.generateParams()
            .filterValues { it != null }
            .entries.joinToString("&") { (key, value) -> "${key.encoded()}=${value.toString().encoded()}" }
        for (hostUrl in hostUrls) {
            val event = request(hostUrl, query)
            eventFlow.emit(event)
            if (event is Event.Success) return@withContext event.config
        }
        log().w("no host gave a config")
        null
    }

    private fun request(hostUrl: String, query: String): Event {
        val url = hostUrl + (if ('?' in hostUrl) "&" else "?") + query
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                // Reading the status sends the request; connect and read errors surface here and
                // go to the catch below.
                val code = connection.responseCode
                if (code in 200..299) {
                    val config = A11ConfigParser.parse(connection.inputStream.bufferedReader().use { it.readText() })
                    log().d("config fetched from $hostUrl")
                    Event.Success(hostUrl, config)
                } else {
                    val body = connection.errorStream?.bufferedReader()?.use { it.readText() }
                    // A blank or missing error body falls back to the status line's reason phrase.
                    val message = body?.takeIf { it.isNotBlank() } ?: connection.responseMessage.orEmpty()
                    log().w("config request to $hostUrl failed: $code $message")
                    Event.Failure(
                        SiriusError(context = mapOf("hostUrl" to hostUrl, "httpCode" to code.toString(), "httpMessage" to message)),
                    )
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            log().w(e, "config request to $hostUrl failed")
            Event.Failure(SiriusError(context = mapOf("hostUrl" to hostUrl), throwable = e))
        }
    }

    private fun String.encoded() = URLEncoder.encode(this, "UTF-8")

    private fun log() = Timber.client("config")

    private companion object {
        // The replay buffer holds the latest 16 events across fetches, so a listener that joins
        // after more than 16 hosts have answered misses the oldest.
        const val EVENT_REPLAY = 16
        // Used for both the connect and the read timeout of each host.
        const val TIMEOUT_MS = 15_000
    }
}
