package com.elvelin.inventory.navidad.core.pricediscovery

import java.math.BigDecimal

/** Picks the next ad call and the price (eCPM) to request it at, and learns from the outcomes. */
interface PriceDiscovery {
    fun update(adCallId: String, requestedPrice: BigDecimal, result: AdCallResult)

    /** The next call and its price, at or above [floorPrice]; null when none can be made. */
    fun next(context: PriceDiscoveryContext, floorPrice: BigDecimal): Pair<AdCall, BigDecimal>?

    fun clearState()

    /** The state to attach to the events of a call. */
    fun makeEventData(outputExt: AdCallOutputExt?): Map<String, Any?>
}

/**
 * The ad calls free to make, those leased (in flight, cached or shown), and the prices (eCPM) of
 * the cached ads.
 */
data class PriceDiscoveryContext(
    val freeAdCalls: List<AdCall>,
    val leasedAdCalls: List<AdCall>,
    val cachedPrices: List<BigDecimal>,
) {
    fun anyActiveCalls(): Boolean = leasedAdCalls.isNotEmpty()

    val randomAdCall: AdCall?
        get() = freeAdCalls.randomOrNull()

    val highestCachedPrice: BigDecimal?
        get() = cachedPrices.maxOrNull()
}
