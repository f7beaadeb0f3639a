package com.elvelin.inventory.navidad.core.pricediscovery

import com.elvelin.inventory.navidad.core.pricediscovery.hybrid.HybridDynamicPriceDiscovery
import java.math.BigDecimal

/**
 * Prices AdMob PRO calls, each targeting its own mediation group. [hybrid] discovers the price;
 * the free call taken is the one of the highest-priced group not above it, else of the lowest,
 * requested at its group price. The outcomes are learned by [hybrid].
 */
class AdMobProPriceDiscovery(private val hybrid: HybridDynamicPriceDiscovery) : PriceDiscovery {

    override fun update(adCallId: String, requestedPrice: BigDecimal, result: AdCallResult) =
        hybrid.update(adCallId, requestedPrice, result)

    override fun next(context: PriceDiscoveryContext, floorPrice: BigDecimal): Pair<AdCall, BigDecimal>? {
        val calls = context.freeAdCalls.filter { it.callType is AdCallType.AdMobPro }.sortedBy { it.groupPrice() }
        val lowest = calls.firstOrNull() ?: return null
        // The hybrid prices dynamic calls only.
        val pricing = context.copy(freeAdCalls = listOf(lowest.copy(callType = AdCallType.Dynamic)))
        val (_, price) = hybrid.next(pricing, floorPrice) ?: return null
        val call = calls.lastOrNull { it.groupPrice() <= price } ?: lowest
        return call to call.groupPrice()
    }

    override fun clearState() = hybrid.clearState()

    override fun makeEventData(outputExt: AdCallOutputExt?): Map<String, Any?> {
        val group = outputExt as? AdCallOutputExt.AdMobPro
        return hybrid.makeEventData(outputExt) + mapOf("mGI" to group?.mediationGroupId, "mGP" to group?.mediationGroupPrice)
    }

    private fun AdCall.groupPrice(): BigDecimal =
        (outputExt as? AdCallOutputExt.AdMobPro)?.mediationGroupPrice ?: BigDecimal.ZERO
}
