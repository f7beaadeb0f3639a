/*
 * Parses placement settings from a string map.
 */
package com.elvelin.inventory.navidad.adapters.adx.placements

internal data class AdxPlacementData(
    val placement: String,
    val hybrid: Boolean = false,
    val mediationGroupKey: String? = null,
) {
    companion object {
        fun makeFrom(map: Map<String, String>): AdxPlacementData {
            return AdxPlacementData(
                placement = map["placement"].toString(),
                hybrid = map["hybrid"]?.toIntOrNull() == 1,
                mediationGroupKey = map["mGK"]?.takeIf { it.isNotBlank() },
            )
        }
    }
}
