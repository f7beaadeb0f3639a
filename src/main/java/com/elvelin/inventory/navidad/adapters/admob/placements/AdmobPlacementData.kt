/*
 * Holds the settings for one AdMob placement and builds them from a string map, using defaults for
 * absent keys.
 */
package com.elvelin.inventory.navidad.adapters.admob.placements

data class AdmobPlacementData(
    val hybrid: Boolean = false,
    val placement: String,
    val requestAgent: String = "gbid_for_inhouse",
    val mediationGroupKey: String? = null
) {
    companion object {
        /**
         * Hybrid is true only when the value parses to the integer 1, such as "1" or "01", so
         * "true" gives false; a blank mGK becomes null.
         */
        fun makeFrom(map: Map<String, String>): AdmobPlacementData {
            return AdmobPlacementData(
                hybrid = map["hybrid"]?.toIntOrNull() == 1,
                placement = map["placement"].toString(),
                requestAgent = map["requestAgent"] ?: "gbid_for_inhouse",
                mediationGroupKey = map["mGK"]?.takeIf { it.isNotBlank() }
            )
        }
    }
}
