package com.elvelin.inventory.navidad.a11.telemetry.payload

import com.elvelin.felis.core.networking.CommonQueryParamsProvider
import com.elvelin.felis.core.networking.util.AppKeyHolder
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

private val payloadAdapter = Moshi.Builder().build()
    .adapter<Map<String, Any?>>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))

/** Builds the events of the init endpoint: the app, device and SDK identity with the event id. */
class InitPayloadBuilder(private val paramsProvider: CommonQueryParamsProvider) {
    suspend fun build(eventId: String): String =
        payloadAdapter.toJson(
            mapOf("eventId" to eventId, "ts" to System.currentTimeMillis()) + paramsProvider.generateParams(),
        )
}

/**
 * Builds the failure event. Its detailed data, the app, device and SDK identity, goes under
 * "eventData" only when [build] is asked for it.
 */
class FailurePayloadBuilder(private val paramsProvider: CommonQueryParamsProvider) {
    suspend fun build(errorMessage: String?, detailedDataEnabled: Boolean): String {
        val payload = mutableMapOf<String, Any?>(
            "eventId" to FAILURE_EVENT_ID,
            "ts" to System.currentTimeMillis(),
            "aK" to AppKeyHolder.appKey,
            "errorMessage" to errorMessage,
        )
        if (detailedDataEnabled) payload["eventData"] = paramsProvider.generateParams()
        return payloadAdapter.toJson(payload)
    }

    private companion object {
        const val FAILURE_EVENT_ID = "api-sdk-failure"
    }
}
