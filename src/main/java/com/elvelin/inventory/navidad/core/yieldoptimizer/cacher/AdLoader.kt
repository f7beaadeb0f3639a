package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.events.types.AdInfo
import com.elvelin.inventory.navidad.core.pricediscovery.AdCall
import com.elvelin.sirius.api.LoadError
import java.math.BigDecimal

/** Runs the loads the cacher decides on. */
internal interface AdLoader {
    /**
     * Loads [adapter] for [adCall] at [floorPrice] (eCPM, null for no floor) and reports to
     * [callback] once; a fill reports the raw revenue of one impression when the network tells it.
     */
    fun load(
        adapter: AdAdapter,
        adCall: AdCall,
        floorPrice: BigDecimal?,
        callback: AdLoaderCallback,
        eventsData: Map<String, Any?>,
        publisherFloorPrice: BigDecimal?,
    )

    /** The cacher gave up waiting for [adapter]. */
    fun notifyLoadTimeout(adapter: AdAdapter)

    fun cleanup(adapter: AdAdapter)
}

internal interface AdLoaderCallback {
    fun adLoaded(adCallId: String, adInfo: AdInfo, fillPrice: BigDecimal?, adapter: AdAdapter)
    fun adLoadFailed(adCallId: String, error: AdLoaderError, adapter: AdAdapter)
}

internal sealed class AdLoaderError {
    data object NoFill : AdLoaderError()
    data object Timeout : AdLoaderError()
    data class Error(val reason: LoadError, val message: String?) : AdLoaderError()
}

/** Why the cacher answers a load without an ad. */
internal sealed class A11AdLoadError {
    data object NoFill : A11AdLoadError()
    data object Timeout : A11AdLoadError()
    data class Failed(val error: AdLoaderError.Error) : A11AdLoadError()
}

/** The answer to [AdCacher.load]; called once, on the cacher's main dispatcher. */
internal interface AdLoadCallback {
    fun onAdLoaded(adInfo: AdInfo, adapter: AdAdapter)
    fun onAdLoadFailed(error: A11AdLoadError)
}
