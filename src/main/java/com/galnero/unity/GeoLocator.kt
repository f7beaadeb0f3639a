package com.galnero.unity

import android.util.Log
import java.io.BufferedInputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.selects.select
import org.json.JSONObject

class GeoLocator {

    suspend fun getGeoLocation(address: String, timeoutMs : Int): GalneroResult<JSONObject> {
        var urlConnection: HttpURLConnection? = null
        try {
            urlConnection = URL(address).openConnection() as HttpURLConnection
            urlConnection.requestMethod = "GET"
            // Connecting and each read are bounded by timeoutMs.
            urlConnection.connectTimeout = timeoutMs
            urlConnection.readTimeout = timeoutMs

            val stream = BufferedInputStream(urlConnection.inputStream)
            val response = stream.bufferedReader().use { it.readText() }
            return GalneroResult.Success(JSONObject(response))
        } catch (e: Exception) {
            // A status of 400 or above makes inputStream throw, so that response body can only be
            // read from errorStream.
            val errorStream = urlConnection?.errorStream
            errorStream?.let {
                val response = it.bufferedReader().use { reader -> reader.readText() }
                Log.e("GalneroVerse", "Error response: $response")
            }
            return GalneroResult.Failure(e)
        } finally {
            urlConnection?.disconnect()
        }
    }

    companion object {
        val endpoints = arrayOf(
            "https://api.country.is/" to 10000,
            "https://geo.example/" to 60000
        )
    }

    // Queries all endpoints concurrently and returns whichever result arrives first.
    suspend fun getGeoLocation(): GalneroResult<JSONObject> {
        // The requests run on the IO threads outside the caller's scope, so the answer does not
        // wait for the slower ones; those are cancelled and end by their own timeouts.
        return with(CoroutineScope(Dispatchers.IO)) {
            val requests = endpoints.map { (url, timeout) ->
                async { getGeoLocation(url, timeout) }
            }

            select {
                // The first deferred to complete wins, even if it holds a Failure.
                requests.forEach { deferred ->
                    deferred.onAwait { it }
                }
            }.also { requests.forEach { it.cancel() } }
        }
    }
}
