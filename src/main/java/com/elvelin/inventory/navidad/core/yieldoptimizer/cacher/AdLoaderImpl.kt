/*
 * Turns one load decision of the cacher into an adapter request. It builds a RequestContext from
 * the ad call, the floor and the current custom parameters, then attaches it and the event data to
 * the adapter. It then hands the adapter's loadNewAd to RtbLoader.bidThenLoad. The adapter may
 * answer more than once or on any thread; an AtomicBoolean lets only its first answer reach the
 * cacher's callback. Adapter error codes are mapped to AdLoaderError.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import android.app.Activity
import com.elvelin.inventory.api.adapter.errors.AdAdapterLoadErrors
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.adapters.rtb.RtbLoader
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapterLoadCallback
import com.elvelin.inventory.navidad.core.adapters.EventMetadata
import com.elvelin.inventory.navidad.core.pricediscovery.AdCall
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallOutputExt
import com.elvelin.inventory.navidad.core.selection.RequestContext
import com.elvelin.sirius.api.LoadError
import java.math.BigDecimal
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Loads the adapters of [adUnit] in the current activity, with the app's current custom
 * parameters, for the cacher [cacherId] names. The adapter is called on the cacher's thread (a header-bidding
 * adapter after its bid, on its own scope) and may answer on any thread.
 */
internal class AdLoaderImpl(
    private val adUnit: AdUnits,
    private val activity: () -> Activity?,
    private val customParameters: () -> Map<String, Any?>?,
    private val cacherId: () -> String? = { null },
) : AdLoader {

    override fun load(
        adapter: AdAdapter,
        adCall: AdCall,
        floorPrice: BigDecimal?,
        callback: AdLoaderCallback,
        eventsData: Map<String, Any?>,
        publisherFloorPrice: BigDecimal?,
    ) {
        // blockFloorPrice stays null when the call goes out without a floor. The AdMob PRO group
        // id and price are set only for calls that carry AdMobPro output.
        val requestContext = RequestContext(adUnit).apply {
            adCallId = adCall.id
            cacherId = this@AdLoaderImpl.cacherId()
            customParameters = this@AdLoaderImpl.customParameters()
            blockFloorPrice = floorPrice?.toDouble()
            (adCall.outputExt as? AdCallOutputExt.AdMobPro)?.let {
                adMobProMediationGroupId = it.mediationGroupId
                adMobProMediationGroupPrice = it.mediationGroupPrice?.toDouble()
            }
        }
        // The context and metadata are attached before the activity check, so even an adapter that
        // fails here carries this call's context.
        adapter.requestContext = requestContext
        adapter.eventMetadata = EventMetadata(eventsData)

        val currentActivity = activity()
        // When the weakly held activity is gone, the load fails at once with INTERNAL_ERROR, and
        // the adapter is never asked to load.
        if (currentActivity == null) {
            callback.adLoadFailed(adCall.id, AdLoaderError.Error(LoadError.INTERNAL_ERROR, "no activity to load in"), adapter)
            return
        }
        // A single flag guards both callbacks. If a failure arrives after a fill, or a second fill
        // arrives, it is ignored.
        val reported = AtomicBoolean(false)
        val loadCallback = object : AdAdapterLoadCallback {
            override fun onAdLoaded(adAdapter: AdAdapter) {
                if (!reported.compareAndSet(false, true)) return
                // The fill price is read from the impression value as a decimal string. A missing
                // or non-numeric value gives null.
                val revenue = adAdapter.adInfo.adImpressionValue?.value?.toString()?.toBigDecimalOrNull()
                callback.adLoaded(adCall.id, adAdapter.adInfo, revenue, adAdapter)
            }

            override fun onAdLoadFailed(adAdapter: AdAdapter, error: AdRequestError) {
                if (reported.compareAndSet(false, true)) callback.adLoadFailed(adCall.id, error.toLoaderError(), adAdapter)
            }
        }
        // loadNewAd is passed as the step for bidThenLoad to run, with the same activity and
        // context the load was built with.
        RtbLoader.bidThenLoad(adapter, currentActivity, requestContext) { adapter.loadNewAd(loadCallback, currentActivity, requestContext) }
    }

    override fun notifyLoadTimeout(adapter: AdAdapter) {
        adapter.onAdTimeout()
    }

    override fun cleanup(adapter: AdAdapter) {
        adapter.cleanup()
    }

    // SDK_INTERNAL_ERROR and OTHER both become INTERNAL_ERROR. Only NO_FILL becomes the distinct
    // NoFill, which the cacher counts separately.
    private fun AdRequestError.toLoaderError(): AdLoaderError = when (errorCode) {
        AdAdapterLoadErrors.NO_FILL -> AdLoaderError.NoFill
        AdAdapterLoadErrors.SDK_INVALID_REQUEST -> AdLoaderError.Error(LoadError.INVALID_REQUEST, errorMessage)
        AdAdapterLoadErrors.SDK_NETWORK_ERROR -> AdLoaderError.Error(LoadError.NETWORK_ERROR, errorMessage)
        AdAdapterLoadErrors.SDK_NOT_INITIALIZED -> AdLoaderError.Error(LoadError.NOT_INITIALIZED, errorMessage)
        AdAdapterLoadErrors.SDK_INTERNAL_ERROR, AdAdapterLoadErrors.OTHER -> AdLoaderError.Error(LoadError.INTERNAL_ERROR, errorMessage)
    }
}
