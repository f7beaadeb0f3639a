package com.elvelin.inventory.navidad.adapters.rtb.communication

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Talks to the bid exchange at [serverUrl] (none: no bids): posts bid requests and sends the pings of shown bids. */
class RtbFetcher(private val serverUrl: String?) {

    /** Posts [bidRequest]; the exchange's answer, or null when it did not bid (no content). */
    @Throws(IOException::class)
    suspend fun fetchBid(bidRequest: JSONObject): RtbContext? = withContext(Dispatchers.IO) {
        val url = serverUrl ?: return@withContext null
        val connection = open(url).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("x-openrtb-version", "2.5")
        }
        try {
            connection.outputStream.use { it.write(bidRequest.toString().toByteArray()) }
            when (val status = connection.responseCode) {
                HttpURLConnection.HTTP_NO_CONTENT -> null
                HttpURLConnection.HTTP_OK -> RtbContext.parse(connection.inputStream.bufferedReader().use { it.readText() })
                else -> throw IOException("bid request answered $status")
            }
        } finally {
            connection.disconnect()
        }
    }

    /** Sends a GET to [url]; true when the exchange took it. */
    fun ping(url: String): Boolean = try {
        val connection = open(url)
        try {
            connection.responseCode in 200..299
        } finally {
            connection.disconnect()
        }
    } catch (e: IOException) {
        false
    }

    private fun open(url: String) = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = TIMEOUT_MILLIS
        readTimeout = TIMEOUT_MILLIS
    }

    private companion object {
        const val TIMEOUT_MILLIS = 10_000
    }
}
