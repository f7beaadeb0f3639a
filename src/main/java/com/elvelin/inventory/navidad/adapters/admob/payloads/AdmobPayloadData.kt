/*
 * Turns a loosely typed payload map into typed AdMob settings. A key that is missing or doesn't
 * parse falls back to a default.
 */
package com.elvelin.inventory.navidad.adapters.admob.payloads

data class AdmobPayloadData(
    val adRequestTimeoutSeconds: Int,
    val maxCap: Int,
    val contentRating: Map<String, List<Int>>?,
    val defaultContentRating: String? = null,
    val disableAdaptiveBanners: Boolean? = false,
    val priceThreshold: Double = 0.0
) {
    companion object {
        private const val AD_REQUEST_TIMEOUT_SECONDS = 10

        fun makeFrom(map: Map<String, Any?>): AdmobPayloadData {
            // A missing key becomes the string "null", which fails to parse. So "15" gives 15, and
            // a missing key or "abc" gives 10.
            val adRequestTimeoutSeconds = map["adRequestTimeoutSeconds"].toString().toIntOrNull() ?: AD_REQUEST_TIMEOUT_SECONDS
            val maxCap = map["maxCap"].toString().toIntOrNull() ?: 0
            val defaultContentRating = map["cRD"]?.toString()
            val contentRating = map["cR"] as? Map<*, *>
            // Entries whose value is not a List are dropped. If cR is absent or not a map, the
            // result is null.
            @Suppress("UNCHECKED_CAST")
            val contentRatingMap = contentRating?.mapNotNull { (k, v) ->
                (v as? List<Int>)?.let { k to it }
            }?.toMap() as Map<String, List<Int>>?
            val disableAdaptiveBanners = map["dAB"].toString().toBooleanStrictOrNull()
            val priceThreshold = map["kvtT"]?.toString()?.toDoubleOrNull() ?: 0.0

            return AdmobPayloadData(
                adRequestTimeoutSeconds,
                maxCap,
                contentRatingMap,
                defaultContentRating,
                disableAdaptiveBanners,
                priceThreshold
            )
        }
    }
}
