/*
 * Posts JSON requests to two backend endpoints whose host is chosen by the environment name: one
 * exchanges a Play Games Services auth code, the other adds a trusted identity from a token. Each
 * body wraps the caller's content in a meta block of API version, client version and app id, using
 * the companion defaults where the constructor gave null. The suspend flows open an
 * HttpURLConnection, write the body, read the reply and hand it to makeResult, which turns error
 * objects, missing fields and exceptions into failures. The getPgsFlow and getCrossAppFlow
 * wrappers run those flows on Dispatchers.IO through AsyncUtils.coroutineToTask and rethrow a
 * failed result as an Exception carrying its error message.
 */
package com.galnero.kooplyverse

import android.util.Log
import com.google.android.gms.tasks.Task
import com.galnero.unity.AsyncUtils
import com.galnero.unity.GalneroResult
import com.galnero.unity.GalneroUnityPlayerActivity
import com.galnero.unity.WithMeta
import java.io.BufferedInputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject

class GalneroUserApiClient(
    val env: String,
    val appId: String?,
    val apiVer: String?,
    val clientVer: String?
) {
    companion object {
        const val defaultApiVer = "6.5.7"
        const val defaultClientVer = "4.1.5"
        const val defaultAppId = "g-01"

        fun getExchangeTokenUri(env: String): String {
            return "https://$env-kv-api.backend.example/api/v6/auth_pgs_exchange_code_for_token"
        }

        fun getCrossAppTrustUri(env: String): String {
            return "https://$env-kv-api.backend.example/api/v6/add_trusted_identity"
        }

        /**
         * Joins the three parts with dots and applies no encoding, so ("a", "b", "c") gives
         * "a.b.c".
         */
        fun buildToken(header: String, payload: String, signature: String): String {
            return "$header.$payload.$signature"
        }
    }

    /**
     * With all constructor values null and content {"token": "x"}, this builds {"meta":
     * {"api_ver": "6.5.7", "client_ver": "4.1.5", "app_id": "g-01"}, "content": {"token": "x"}}.
     */
    fun getPayload(content: Map<String, String>): JSONObject {
        val meta: Map<String, String> = mapOf(
            "api_ver" to (apiVer ?: defaultApiVer),
            "client_ver" to  (clientVer ?: defaultClientVer),
            "app_id" to (appId ?: defaultAppId)
        )
        val payload = mapOf("meta" to meta, "content" to content)

        return JSONObject(payload)
    }

    /**
     * Starts from an empty meta, so a success carries only the "server" entry.
     */
    fun makeResult(response: JSONObject): GalneroResult<JSONObject> = makeResult(response, JSONObject())
    /**
     * An "error" object is checked first and wins even when meta and content are also present. A
     * JSON type mismatch, such as an error with no integer code, lands in the catch below and
     * becomes a failure.
     */
    fun makeResult(response: JSONObject, oldMeta: JSONObject): GalneroResult<JSONObject> {
        return try {
            if (response.has("error")) {
                val errorObject = response.getJSONObject("error")

                val errorCode = errorObject.getInt("code")
                val errorMessage = errorObject.getString("message")
                Log.d(
                    "GalneroVerse",
                    "response had an error - returning it as GalneroFailure $errorCode, $errorMessage"
                );

                return GalneroResult.Failure(errorMessage, errorCode)
            }

            // Both keys are required; missing either one gives a failure with code 304.
            if (!response.has("meta") || !response.has("content")) {
                return GalneroResult.Failure("received a malforemd response from the Galnero service", 304)
            }

            val serverResponseMeta = response.get("meta")
            val serverResponseContent = response.get("content")

            // Writes into the object the caller passed in, so in playGameServicesFlow the caller's
            // meta gains a "server" key beside the timing keys.
            oldMeta.put("server", serverResponseMeta);

            return GalneroResult.Success(
                JSONObject(mapOf("content" to serverResponseContent, "meta" to oldMeta))
            )
        } catch(exception: Exception) {
            return GalneroResult.Failure(exception)
        }
    }


    /**
     * Computed once when the client is built, so changing env afterwards does not move the
     * endpoints.
     */
    private val pgsExchangeTokenUrl = getExchangeTokenUri(env);
    private val crossAppTrustUrl = getCrossAppTrustUri(env);

    fun getCrossAppTrustPayload(token: String): JSONObject {
        return getPayload(mapOf("token" to token))

    }

    fun getExchangePsgAuthCodePayload(authCode: String): JSONObject {
        return getPayload(mapOf("auth_code" to authCode))
    }

    fun getPgsExchangeTokenUrl(): String {
        return pgsExchangeTokenUrl;
    }

    fun getCrossAppTrustUrl(): String {
        return crossAppTrustUrl;
    }

    /**
     * Runs blocking stream calls without switching context itself; getCrossAppFlow supplies
     * Dispatchers.IO.
     */
    suspend fun crossAppFlow(token: String): GalneroResult<JSONObject> {
        var urlConnection: HttpURLConnection? = null

        try {
            val payload = getCrossAppTrustPayload(token)
            val postData: ByteArray = payload.toString().toByteArray(Charsets.UTF_8)

            val url = URL(crossAppTrustUrl)
            urlConnection = url.openConnection() as HttpURLConnection

            with(urlConnection) {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json") // Set JSON content type

                // Write the JSON data to the OutputStream
                outputStream.use {
                    it.write(postData)
                }
            }

            // Read the response
            val responseBody = BufferedInputStream(urlConnection.inputStream).bufferedReader().use { it.readText() }
            // A body that is not JSON throws here and is caught below as a failure.
            val jsonResponse = JSONObject(responseBody)

            Log.i("GalneroVerse", "received response from cross app endpoint: $responseBody");

            return makeResult(jsonResponse);

        } catch (e: Exception) {
            // Log the error response body, if available
            val errorResponse = urlConnection?.errorStream?.bufferedReader()?.use { it.readText() }
            // For a status of 400 or above, reading inputStream throws, so the server's body can
            // only be read from errorStream in the catch.
            if (errorResponse != null) {
                Log.e("GalneroVerse", "Error response: $errorResponse")
            }
            return GalneroResult.Failure(e);
        } finally {
            // Runs after the return value is built, on both success and failure.
            urlConnection?.disconnect()
        }
    }

    fun getPgsFlow(authCode: String): Task<JSONObject> {
        return getPgsFlow(authCode, null);
    }

    /**
     * The optional meta travels with the auth code, and playGameServicesFlow adds timing values
     * and the server meta to it.
     */
    fun getPgsFlow(authCode: String, meta: JSONObject?): Task<JSONObject> {
        val inputs = WithMeta(authCode, meta);

        // playGameServicesFlow returns a GalneroResult<JSONObject>
        return AsyncUtils.coroutineToTask(fn = {
            val unityResult = playGameServicesFlow(inputs)
            if (unityResult.isSuccessful) {
                unityResult.result
            } else {
                // The Exception's message is the failure's errorMessage, so callers of the task
                // see only that text and not the error code.
                throw Exception(unityResult.errorMessage)
            }
        }, dispatcher = Dispatchers.IO);
    }

    fun getCrossAppFlow(token: String): Task<JSONObject> {
        // crossAppFlow returns a GalneroResult<JSONObject>
        return AsyncUtils.coroutineToTask(fn = {
            val unityResult = crossAppFlow(token)
            if (unityResult.isSuccessful) {
                unityResult.result
            } else {
                throw Exception(unityResult.errorMessage)
            }
        }, dispatcher = Dispatchers.IO);
    }

    suspend fun playGameServicesFlow(authCode: WithMeta<String>): GalneroResult<JSONObject> {
        var urlConnection: HttpURLConnection? = null

        try {
            // galneroTime covers building the payload, the round trip and parsing the reply.
            val beforeCallTime = System.currentTimeMillis();
            val payload = getExchangePsgAuthCodePayload(authCode.value)
            val postData: ByteArray = payload.toString().toByteArray(Charsets.UTF_8)

            val url = URL(pgsExchangeTokenUrl)
            urlConnection = url.openConnection() as HttpURLConnection

            with(urlConnection) {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json") // Set JSON content type

                // Write the JSON data to the OutputStream
                outputStream.use {
                    it.write(postData)
                }
            }

            // Read the response
            val responseBody = BufferedInputStream(urlConnection.inputStream).bufferedReader().use { it.readText() }
            val jsonResponse = JSONObject(responseBody)

            // Timings in milliseconds: the request itself and since native startup
            val galneroTime = System.currentTimeMillis() - beforeCallTime;
            // startupTimestamp is subtracted from System.nanoTime, so it must have been taken with
            // nanoTime; dividing by 1,000,000 gives milliseconds, so 2,500,000,000 ns becomes
            // 2500.
            val galneroNativeTime = (System.nanoTime() - GalneroUnityPlayerActivity.startupTimestamp) / 1000000;
            // Without caller meta a fresh object is used, so the result meta holds only the two
            // timings and the server entry.
            val meta = authCode.meta ?: JSONObject();

            // Added before makeResult so the timings end up in the success meta next to "server";
            // on failure they are dropped.
            meta.put("galneroTime", galneroTime);
            meta.put("galneroNativeTime", galneroNativeTime);
            return makeResult(jsonResponse, meta);

        } catch (e: Exception) {
            // Log the error response body, if available
            val errorResponse = urlConnection?.errorStream?.bufferedReader()?.use { it.readText() }
            if (errorResponse != null) {
                Log.e("GalneroVerse", "Error response: $errorResponse")
            }
            return GalneroResult.Failure(e);
        } finally {
            urlConnection?.disconnect()
        }
    }
}
