/*
 * Holds one loaded ad with its prices and load time, ranks it by effective price and ages it out
 * against its call's maxAge.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.events.types.AdInfo
import com.elvelin.inventory.navidad.core.pricediscovery.AdCall
import java.math.BigDecimal

internal data class CachedAd(
    val adCall: AdCall,
    val requestedPrice: BigDecimal,
    val fillPrice: BigDecimal?,
    val adInfo: AdInfo,
    val adapter: AdAdapter,
    val cachedAtMillis: Long,
    val isPriorityAd: Boolean = false,
) {
    /**
     * Effective bid price for comparison purposes. Uses [fillPrice] when it is
     * positive, falls back to [requestedPrice].
     */
    fun effectivePrice(): BigDecimal =
        if (fillPrice != null && fillPrice.signum() > 0) fillPrice else requestedPrice

    /**
     * The comparison is strict: with cachedAtMillis 1000 and a 30 s maxAge, 31000 is not expired
     * but 31001 is.
     */
    fun isExpired(nowMillis: Long): Boolean =
        (nowMillis - cachedAtMillis) > adCall.maxAge.inWholeMilliseconds
}
