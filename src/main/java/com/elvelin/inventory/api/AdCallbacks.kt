package com.elvelin.inventory.api

import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.sirius.api.AdInfo

/** The selection context an ad event belongs to, for the telemetry of the unit's events. */
class AdCallbackParams(val selectionId: Long? = null, val cacherId: String? = null) {
    companion object {
        /** The context of [adAdapter]'s request; empty without an adapter. */
        fun from(adAdapter: AdAdapter?): AdCallbackParams = AdCallbackParams(cacherId = adAdapter?.requestContext?.cacherId)
    }
}

/** The outcome of a load. */
interface O7AdsLoadCallback {
    fun onAdLoaded(adInfo: AdInfo, params: AdCallbackParams)
    fun onAdLoadFailed(error: SiriusError)
}

/** The events of a show, on the main thread. */
interface O7AdsShowCallback {
    fun onAdWillShow(adInfo: AdInfo)
    fun onAdShown(adInfo: AdInfo, params: AdCallbackParams)

    /** [adInfo] is null when no ad was there to show. */
    fun onAdShowFailed(adInfo: AdInfo?, error: SiriusError, params: AdCallbackParams)
    fun onAdDismissed(adInfo: AdInfo, params: AdCallbackParams)
    fun onAdClicked(adInfo: AdInfo, params: AdCallbackParams)
    fun onOfflineAdClicked(adUnits: AdUnits)
    fun onAdRevenue(adInfo: AdInfo, params: AdCallbackParams)

    /** Only rewarded ads reward. */
    fun onAdRewarded(adInfo: AdInfo, params: AdCallbackParams) {}

    /** Only MRECs expand and collapse. */
    fun onAdExpanded(adInfo: AdInfo, params: AdCallbackParams) {}
    fun onAdCollapsed(adInfo: AdInfo, params: AdCallbackParams) {}
}
