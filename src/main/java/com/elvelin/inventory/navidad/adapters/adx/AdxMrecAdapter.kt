/*
 * Loads and serves a Google Ad Manager medium-rectangle banner for the mediation layer. loadAd
 * builds a request from lazily parsed placement and payload data, waits for SDK initialization
 * through AdxProxy, then creates an AdManagerAdView and attaches an AdxBannerCallback as its
 * listener. Within this class the view is stored in publisherAdView only on the init success path;
 * getAdView hands it out and closeAd destroys it. Init failure and a missing view are reported
 * through the base class's invoke methods.
 */
package com.elvelin.inventory.navidad.adapters.adx

import android.app.Activity
import android.view.View
import com.elvelin.inventory.api.adapter.errors.AdAdapterShowErrors
import com.elvelin.inventory.api.adapter.errors.AdShowError
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.adx.callback.AdxBannerCallback
import com.elvelin.inventory.navidad.adapters.adx.logger.logAdx
import com.elvelin.inventory.navidad.adapters.adx.logger.logAdxError
import com.elvelin.inventory.navidad.adapters.adx.payloads.AdxPayloadData
import com.elvelin.inventory.navidad.adapters.adx.placements.AdxPlacementData
import com.elvelin.inventory.navidad.ads.mrec.MrecBaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdView

open class AdxMrecAdapter(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher
) : MrecBaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher) {

    /**
     * Null until the init success callback in loadAd runs. A non-null value only means the view
     * exists and its load has been started, not that an ad has arrived.
     */
    protected var publisherAdView: AdManagerAdView? = null
    override val reportsImpressionLevelRevenue: Boolean = true

    /**
     * Parsed on first access, which in this class happens inside the loadAd task.
     */
    private val adapterPlacements: AdxPlacementData by lazy {
        AdxPlacementData.makeFrom(creationContext.common.placements)
    }

    private val adapterPayload: AdxPayloadData by lazy {
        AdxPayloadData.makeFrom(creationContext.common.payload)
    }

    /**
     * Only used on the init failure path.
     */
    private val errorMapper: AdxErrorMapper by lazy { AdxErrorMapper() }

    override fun loadAd(activity: Activity) {
        // Request building, SDK init and view creation all run inside the task given to
        // taskExecutorService.
        taskExecutorService.executeTask {
            val adUnitId = adapterPlacements.placement
            logAdx(AD_TYPE, "loadAd: placement=$adUnitId")
            val adRequest = AdxProxy.getPublisherAdRequest(
                activity.applicationContext, appServices, adapterPlacements, adapterPayload, adNetworkName, requestContext
            )
            // The SDK's fixed 300x250 size, passed to the view as its only size.
            val size = AdSize.MEDIUM_RECTANGLE

            AdxProxy.initializeSdk(appServices, activity, AD_TYPE, {
                // loadMrecAd starts the load at once and returns the view; the load result reaches
                // the adapter through AdxBannerCallback.
                publisherAdView = AdxProxy.loadMrecAd(activity, adUnitId, size, adRequest)
                // The !! holds because publisherAdView was assigned a non-null view on the line
                // above. The callback gets that same instance.
                publisherAdView!!.adListener = AdxBannerCallback(this, publisherAdView!!, AD_TYPE)
            }, {
                logAdxError(AD_TYPE, "loadAd: Adx was not initialized")
                // Reported as a load failure, so the caller sees it the same way as a failed ad
                // request.
                invokeAdLoadFailed(errorMapper.mapError("0", "Adx was not initialized", null))
            })
        }
    }

    override fun getAdView(): View? {
        val ad = publisherAdView
        logAdx(AD_TYPE, "getAdView: hasView=${ad != null}")
        // With no view, a show failure with AD_NOT_READY is reported and null is returned.
        // Otherwise each call reports a show, so two calls report two shows.
        return if (ad == null) {
            logAdxError(AD_TYPE, "getAdView: ad not ready")
            invokeAdShowFailed(
                AdShowError(
                    errorCode = AdAdapterShowErrors.AD_NOT_READY,
                    errorMessage = "Adx failed to show $AD_TYPE ad. View was empty."
                )
            )
            null
        } else {
            invokeAdShown()
            ad
        }
    }

    override fun closeAd() {
        logAdx(AD_TYPE, "closeAd")
        // If loadAd never created a view, nothing is destroyed, but the dismissal is still
        // reported.
        publisherAdView?.destroy()
        invokeAdDismissed(true)
    }

    /**
     * Nothing is released here; the view is destroyed only in closeAd.
     */
    override fun cleanupAdapter() {
        // Empty
    }

    private companion object {
        /**
         * Used as the log tag and in the show error, giving "Adx failed to show Mrec ad. View was
         * empty."
         */
        const val AD_TYPE = "Mrec"
    }
}
