/*
 * Reads the "pT" entry of a loosely typed map as text, and a missing or null entry leaves
 * priceTarget null.
 */
package com.elvelin.inventory.navidad.adapters.adx.payloads

internal data class AdxPayloadData(
    val priceTarget: String?,
) {
    companion object {
        fun makeFrom(map: Map<String, Any?>) = AdxPayloadData(
            priceTarget = map["pT"]?.toString(),
        )
    }
}
