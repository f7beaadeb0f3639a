package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import com.elvelin.inventory.navidad.core.pricediscovery.toLogString
import com.elvelin.inventory.navidad.core.yieldoptimizer.YoLog
import java.math.BigDecimal

/** The upper bound of the prices (eCPM) that reach the price discovery. */
object EcpmUpdateCap {
    /** A usable cap, or null (no cap) for a missing, zero or negative one. */
    fun resolve(cap: BigDecimal?): BigDecimal? = cap?.takeIf { it.signum() > 0 }

    /** [price], lowered to [cap] when above it; [what] names the price in the log. */
    fun cap(price: BigDecimal, cap: BigDecimal?, adCallId: String, what: String): BigDecimal {
        if (cap == null || price <= cap) return price
        YoLog.d("EcpmUpdateCap", "adCallID=$adCallId, $what ${price.toLogString()} capped at ${cap.toLogString()}")
        return cap
    }

    fun capOrNull(price: BigDecimal?, cap: BigDecimal?, adCallId: String, what: String): BigDecimal? =
        price?.let { cap(it, cap, adCallId, what) }
}
