/*
 * Loads and shows a rewarded ad through AdxProxy, which wraps the Google Mobile Ads rewarded API,
 * and reports each outcome through the base adapter's invoke methods. loadAd builds the request on
 * the task executor and initializes the SDK. On success it loads with a LoadListener, which stores
 * the RewardedAd in ad; showAd later presents that stored ad with a fullscreen callback.
 * cleanupAdapter drops the ad and both callbacks, so an SDK initialization that finishes after
 * cleanup starts no load.
 */
package com.elvelin.inventory.navidad.adapters.adx

import android.app.Activity

import com.elvelin.inventory.api.adapter.errors.AdAdapterShowErrors
import com.elvelin.inventory.api.adapter.errors.AdShowError
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.adx.callback.AdxFullscreenRewardedCallback
import com.elvelin.inventory.navidad.adapters.adx.logger.logAdx
import com.elvelin.inventory.navidad.adapters.adx.logger.logAdxError
import com.elvelin.inventory.navidad.adapters.adx.logger.logAdxLoadFailed
import com.elvelin.inventory.navidad.adapters.adx.payloads.AdxPayloadData
import com.elvelin.inventory.navidad.adapters.adx.placements.AdxPlacementData
import com.elvelin.inventory.navidad.ads.rewarded.RewardedBaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.common.RtbRuntimeConfig
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

open class AdxRewardedAdapter(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher
) : RewardedBaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher) {
    private companion object {
        const val AD_TYPE = "Rewarded"
    }

    /**
     * Placements and payload are parsed from the creation context on first use, which happens
     * inside the executor task in loadAd.
     */
    private val adapterPlacements by lazy {
        AdxPlacementData.makeFrom(creationContext.common.placements)
    }
    private val adapterPayload by lazy {
        AdxPayloadData.makeFrom(creationContext.common.payload)
    }
    private val errorMapper by lazy {
        AdxErrorMapper()
    }

    /**
     * Written only by LoadListener.onAdLoaded and cleared by cleanupAdapter; showAd reads it to
     * decide between showing and reporting not ready.
     */
    protected var ad: RewardedAd? = null
    private var rewardedAdCallback: AdxFullscreenRewardedCallback? = null
    private var rewardedAdLoadCallback: RewardedAdLoadCallback? = null
    override val reportsImpressionLevelRevenue: Boolean = true

    override fun loadAd(activity: Activity) {
        // The listener is installed before the background task runs, because the initialization
        // success lambda reads this field later and loads with whichever listener is current at
        // that moment.
        rewardedAdLoadCallback = LoadListener()
        taskExecutorService.executeTask {
            // An RTB request id is looked up only for hybrid placements; for any other placement
            // null is passed to the request builder.
            val rtbRequestId = if (adapterPlacements.hybrid) {
                RtbRuntimeConfig.getLatestRequestId(AdTypes.REWARDED)
            } else {
                null
            }

            logAdx(AD_TYPE, "loadAd: placement=${adapterPlacements.placement}, hybrid=${adapterPlacements.hybrid}, rtbRequestId=$rtbRequestId")
            val request = AdxProxy.getPublisherAdRequest(
                activity.applicationContext,
                appServices,
                adapterPlacements,
                adapterPayload,
                adNetworkName,
                requestContext,
                rtbRequestId
            )
            AdxProxy.initializeSdk(
                appServices,
                activity,
                AD_TYPE,
                {
                    // The load callback is cleared on cleanup; skip loading in that case
                    rewardedAdLoadCallback?.let { loadCallback ->
                        AdxProxy.loadRewarded(
                            activity,
                            adapterPlacements.placement,
                            loadCallback,
                            request
                        )
                    }
                },
                {
                    logAdxError(AD_TYPE, "loadAd: Adx was not initialized")
                    // An initialization failure goes through the same mapper as SDK load errors,
                    // using code "0" and a null domain, so listeners get a single error shape.
                    invokeAdLoadFailed(errorMapper.mapError("0", "Adx was not initialized", null))
                }
            )
        }
    }

    override fun showAd(activity: Activity) {
        logAdx(AD_TYPE, "showAd: isLoaded=${AdxProxy.isRewardedLoaded(ad)}")
        if (AdxProxy.isRewardedLoaded(ad)) {
            // Shown is reported before AdxProxy.showRewarded is called.
            invokeAdShown()
            // The callback is kept in a field so it stays referenced until cleanup.
            rewardedAdCallback = AdxFullscreenRewardedCallback(this, ad!!, AD_TYPE)
            AdxProxy.showRewarded(
                activity,
                ad,
                rewardedAdCallback!!
            )
        } else {
            logAdxError(AD_TYPE, "showAd: ad not ready")
            invokeAdShowFailed(AdShowError(AdAdapterShowErrors.AD_NOT_READY, "Adx ad not ready to show ad."))
        }
    }

    override fun cleanupAdapter() {
        logAdx(AD_TYPE, "cleanupAdapter")
        ad = null
        // Clearing this makes a pending initialization success lambda skip loading.
        rewardedAdLoadCallback = null
        rewardedAdCallback = null
    }

    private inner class LoadListener : RewardedAdLoadCallback() {
        override fun onAdLoaded(rewardedAd: RewardedAd) {
            // The ad is stored and its response info recorded before loaded is reported, so a show
            // triggered by that report finds the ad.
            this@AdxRewardedAdapter.ad = rewardedAd
            recordAdxLoad(AD_TYPE, rewardedAd.responseInfo)
            invokeAdLoaded()
        }

        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            logAdxLoadFailed(AD_TYPE, loadAdError)
            // The SDK's integer code is turned into a string for the mapper, together with the SDK
            // message and domain.
            invokeAdLoadFailed(errorMapper.mapError(loadAdError.code.toString(), loadAdError.message, loadAdError.domain))
        }
    }
}
