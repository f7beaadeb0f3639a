/*
 * Lists every message the AdCacher actor processes. Some are requests coming from the optimizer:
 * load, deactivate, show and revenue marks, external loss, reconfigure and shutdown. Others are
 * the results of its own loads, and the rest are timer and lifecycle signals.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.events.types.AdInfo
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscovery
import java.math.BigDecimal

/** The messages of the [AdCacher] actor. */
internal sealed class CacherMessage {
    class Load(val floorPrice: BigDecimal?, val callback: AdLoadCallback) : CacherMessage()
    /**
     * onProcessed receives true or false as the actor decides. The optimizer itself calls it with
     * false without sending this message when it has no call id or no cacher.
     */
    class Deactivate(val adCallId: String, val onProcessed: (Boolean) -> Unit) : CacherMessage()
    class ExternalLoss(val price: BigDecimal?) : CacherMessage()
    data object ShowRequested : CacherMessage()
    class MarkShown(val adCallId: String) : CacherMessage()
    class CachedAdConsumed(val adCallId: String) : CacherMessage()
    class MarkRevenue(val adCallId: String, val revenue: BigDecimal) : CacherMessage()

    /**
     * A result names the call id and the adapter it came from, so it can be matched to its call.
     */
    class LoadResult(val adCallId: String, val adapter: AdAdapter, val outcome: Outcome) : CacherMessage() {
        sealed class Outcome {
            class Loaded(val adInfo: AdInfo, val fillPrice: BigDecimal?) : Outcome()
            class Failed(val error: AdLoaderError) : Outcome()
            data object Timeout : Outcome()
        }
    }

    /**
     * adapterFactories is keyed by ad call id, as built in CacherYieldOptimizer.cacherFor.
     */
    class Reconfigure(
        val configuration: CacherConfiguration,
        val priceDiscovery: PriceDiscovery,
        val adapterFactories: Map<String, () -> AdAdapter?>,
    ) : CacherMessage()

    class ForegroundChanged(val isForeground: Boolean) : CacherMessage()
    data object ExpiryCheck : CacherMessage()
    data object GraceExpired : CacherMessage()
    data object NotificationTimeoutExpired : CacherMessage()
    data object Shutdown : CacherMessage()
}
