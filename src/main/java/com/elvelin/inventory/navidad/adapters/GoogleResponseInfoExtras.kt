/*
 * Flattens a Google ResponseInfo into a string-keyed map of ad-info extras: the response id,
 * details of the adapter that loaded the ad, and the response extras bundle as a nested map.
 */
package com.elvelin.inventory.navidad.adapters

import com.google.android.gms.ads.ResponseInfo

fun ResponseInfo.toAdInfoExtraParameters(): Map<String, Any> = buildMap {
    responseId?.let { put("responseId", it) }
    loadedAdapterResponseInfo?.let { info ->
        put("adSourceName", info.adSourceName)
        put("adSourceId", info.adSourceId)
        put("adSourceInstanceName", info.adSourceInstanceName)
        put("adSourceInstanceId", info.adSourceInstanceId)
        put("adapterClassName", info.adapterClassName)
        put("latencyMillis", info.latencyMillis)
    }
    responseExtras
        .takeIf { !it.isEmpty }
        ?.let { bundle ->
            val extras = bundle.keySet().mapNotNull { key -> bundle.get(key)?.let { key to it } }
            put("responseExtras", extras.toMap())
        }
}
