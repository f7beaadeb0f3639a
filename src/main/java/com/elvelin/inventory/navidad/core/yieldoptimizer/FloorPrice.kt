package com.elvelin.inventory.navidad.core.yieldoptimizer

import java.math.BigDecimal

/** The key of the floor price (eCPM) in the custom parameters. */
const val FLOOR_PRICE_KEY = "floorPrice"

/**
 * The floor price of the custom parameters: under [FLOOR_PRICE_KEY] at the top level or in a
 * network namespace, as a number or a numeric string. Null when there is none.
 */
fun Map<String, Any?>?.getFloorPrice(): BigDecimal? {
    if (this == null) return null
    val raw = this[FLOOR_PRICE_KEY] ?: values.firstNotNullOfOrNull { (it as? Map<*, *>)?.get(FLOOR_PRICE_KEY) }
    return raw?.toString()?.toBigDecimalOrNull()
}
