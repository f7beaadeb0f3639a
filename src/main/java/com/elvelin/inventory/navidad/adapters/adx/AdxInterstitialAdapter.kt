/*
 * Loads and shows an Ad Manager interstitial through AdxProxy on top of the base interstitial
 * adapter. loadAd makes a fresh load callback, then on the task executor builds the request,
 * initializes the SDK and, if that callback still exists, starts the load. The callback stores the
 * loaded ad, records response attribution with recordAdxLoad and reports success or a mapped
 * failure. showAd needs a loaded ad and reports shown before handing it to AdxProxy, while
 * cleanupAdapter drops the ad and both callbacks, which also keeps a pending initialization from
 * starting a load.
 */
package com.elvelin.inventory.navidad.adapters.adx

import android.app.Activity
import com.elvelin.inventory.api.adapter.errors.AdAdapterShowErrors
import com.elvelin.inventory.api.adapter.errors.AdShowError
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.adx.callback.AdxFullscreenCallback
import com.elvelin.inventory.navidad.adapters.adx.logger.logAdx
import com.elvelin.inventory.navidad.adapters.adx.logger.logAdxError
import com.elvelin.inventory.navidad.adapters.adx.logger.logAdxLoadFailed
import com.elvelin.inventory.navidad.adapters.adx.payloads.AdxPayloadData
import com.elvelin.inventory.navidad.adapters.adx.placements.AdxPlacementData
import com.elvelin.inventory.navidad.ads.interstitials.InterstitialBaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.common.RtbRuntimeConfig
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback

internal open class AdxInterstitialAdapter(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
) :
    InterstitialBaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher) {
    /**
     * Fixed at true for this adapter.
     */
    override val reportsImpressionLevelRevenue: Boolean
        get() = true
    /**
     * Written only by AdmobLoadCallback.onAdLoaded and cleared by cleanupAdapter; showAd reads it
     * to decide between showing and AD_NOT_READY.
     */
    protected var interstitialAd: AdManagerInterstitialAd? = null

    /**
     * Replaced on every loadAd; setting it to null in cleanupAdapter is what makes the
     * init-success lambda skip the load.
     */
    private var admobLoadCallback: AdmobLoadCallback? = null
    private var admobShowCallback: AdxFullscreenCallback? = null
    /**
     * Lazy, so placements are first parsed inside the executor task in loadAd rather than at
     * construction.
     */
    private val adapterPlacements: AdxPlacementData by lazy {
        AdxPlacementData.makeFrom(creationContext.common.placements)
    }
    private val adapterPayload: AdxPayloadData by lazy {
        AdxPayloadData.makeFrom(creationContext.common.payload)
    }

    private val errorMapper: AdxErrorMapper by lazy { AdxErrorMapper() }

    override fun loadAd(activity: Activity) {
        admobLoadCallback = AdmobLoadCallback()

        // Request building and SDK initialization run on the task executor, not on the calling
        // thread; the activity is captured and used later.
        taskExecutorService.executeTask {
            val publisherAdUnitId = adapterPlacements.placement
            val rtbRequestId =
                if (adapterPlacements.hybrid) {
                    RtbRuntimeConfig.getLatestRequestId(AdTypes.INTERSTITIAL)
                } else {
                    null
                }
            logAdx(
                AD_TYPE,
                "loadAd: placement=$publisherAdUnitId, hybrid=${adapterPlacements.hybrid}, rtbRequestId=$rtbRequestId",
            )
            val request =
                AdxProxy.getPublisherAdRequest(
                    activity.applicationContext,
                    appServices,
                    adapterPlacements,
                    adapterPayload,
                    adNetworkName,
                    requestContext,
                    rtbRequestId,
                )
            AdxProxy.initializeSdk(
                appServices,
                activity,
                AD_TYPE,
                {
                    // The field is read again when initialization succeeds, so a cleanup in
                    // between leaves it null and the load is skipped without reporting any
                    // failure.
                    val callback = admobLoadCallback
                    if (callback != null) {
                        AdxProxy.loadInterstitialAd(
                            activity,
                            publisherAdUnitId,
                            callback,
                            request,
                        )
                    }
                },
                {
                    logAdxError(AD_TYPE, "loadAd: Adx was not initialized")
                    // A failed SDK initialization is reported as a load failure with code "0", a
                    // fixed message and no domain.
                    invokeAdLoadFailed(
                        errorMapper.mapError(
                            "0",
                            "Adx was not initialized",
                            null,
                        ),
                    )
                },
            )
        }
    }

    override fun showAd(activity: Activity) {
        logAdx(AD_TYPE, "showAd: isLoaded=${AdxProxy.isInterstitialLoaded(interstitialAd)}")
        if (AdxProxy.isInterstitialLoaded(interstitialAd)) {
            // The show callback is bound to this adapter and the ad that is current at show time.
            admobShowCallback = AdxFullscreenCallback(this, interstitialAd!!, AD_TYPE)
            // Shown is reported before AdxProxy.showInterstitialAd is called, so listeners hear of
            // it before the show request reaches the SDK.
            invokeAdShown()
            AdxProxy.showInterstitialAd(interstitialAd, admobShowCallback!!, activity)
        } else {
            logAdxError(AD_TYPE, "showAd: ad not ready")
            // When no ad is loaded, nothing reaches the SDK; only an AD_NOT_READY show error is
            // raised.
            invokeAdShowFailed(
                AdShowError(
                    AdAdapterShowErrors.AD_NOT_READY,
                    "Adx ad not ready to show ad.",
                ),
            )
        }
    }

    override fun cleanupAdapter() {
        logAdx(AD_TYPE, "cleanupAdapter")
        interstitialAd = null
        admobLoadCallback = null
        admobShowCallback = null
    }

    private inner class AdmobLoadCallback : AdManagerInterstitialAdLoadCallback() {
        /**
         * The ad is stored and attribution recorded before invokeAdLoaded, so anything reacting to
         * the loaded event finds both the ad and the filled request context.
         */
        override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
            this@AdxInterstitialAdapter.interstitialAd = interstitialAd
            recordAdxLoad(AD_TYPE, interstitialAd.responseInfo)
            invokeAdLoaded()
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            logAdxLoadFailed(AD_TYPE, adError)
            // The integer SDK code is turned into a string so both failure paths go through the
            // same mapError(code, message, domain) shape.
            invokeAdLoadFailed(
                AdxErrorMapper().mapError(
                    adError.code.toString(),
                    adError.message,
                    adError.domain,
                ),
            )
        }
    }

    private companion object {
        /**
         * One tag used for logging, for the SDK init call and for the fullscreen callback.
         */
        private const val AD_TYPE = "Interstitial"
    }
}
