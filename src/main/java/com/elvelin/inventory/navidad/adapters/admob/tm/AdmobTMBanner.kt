/*
 * Loads and serves an AdMob banner view for the mediation layer. loadAd starts a coroutine that
 * builds an ad request through AdmobTMProxy from privacy, payload and placement data. AdmobProxy
 * then creates the AdView, and the success callback attaches a listener and a paid-event listener
 * before calling loadAd on the view. The listener holds only a weak reference to the adapter; on
 * load it copies response details into requestContext and the parameters map, then reports the ad
 * as loaded. getAdView returns the stored view only after that success callback has run, and
 * cleanupAdapter destroys it.
 */
package com.elvelin.inventory.navidad.adapters.admob.tm

import android.app.Activity
import android.view.View
import com.elvelin.inventory.api.a11.A11BannerAdSize
import com.elvelin.inventory.api.adapter.errors.AdAdapterShowErrors
import com.elvelin.inventory.api.adapter.errors.AdShowError
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.BannerAdSizes
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.GoogleUtils
import com.elvelin.inventory.navidad.adapters.admob.AdmobErrorMapper
import com.elvelin.inventory.navidad.adapters.admob.AdmobIbaConfigurator
import com.elvelin.inventory.navidad.adapters.admob.AdmobProxy
import com.elvelin.inventory.navidad.adapters.admob.payloads.AdmobPayloadData
import com.elvelin.inventory.navidad.adapters.admob.placements.AdmobLoadData
import com.elvelin.inventory.navidad.adapters.admob.placements.AdmobPlacementData
import com.elvelin.inventory.navidad.adapters.admob.tm.logger.internalAdapter
import com.elvelin.inventory.navidad.adapters.admob.tm.logger.logAdmobCallback
import com.elvelin.inventory.navidad.adapters.admob.tm.logger.logAdmobPaidEvent
import com.elvelin.inventory.navidad.adapters.admob.tm.logger.logAdmobProFill
import com.elvelin.inventory.navidad.adapters.admob.tm.logger.logAdmobResponseInfo
import com.elvelin.inventory.navidad.adapters.toAdInfoExtraParameters
import com.elvelin.inventory.navidad.ads.banners.BannerBaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.adapters.filters.context.AdapterFilterContext
import com.elvelin.inventory.navidad.core.adapters.filters.context.adapterFilterContext
import com.elvelin.inventory.navidad.core.common.RtbRuntimeConfig
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch
import timber.log.Timber

class AdmobTMBanner(
    creationContext: AdapterCreationContext.Banner,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher
) : BannerBaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher) {


    /**
     * The filter context is rebuilt on every read, so loadCount reflects numOfFetchCalls at the
     * moment the context is requested, not when the adapter was created.
     */
    override val filterContext: AdapterFilterContext
        get() = adapterFilterContext {
            loadCount = numOfFetchCalls.get()
            staticIntegration = true
            ibaAdapter = isIba
            providerNetworkName = creationContext.common.adNetworkName
            adUnitId = creationContext.common.adUnit.id
        }

    /**
     * The same size drives the reported banner size, the maximum size and the AdMob size passed to
     * the load call.
     */
    private val adSize =
        creationContext.adSize

    /**
     * Revenue is reported per impression through onPaidEvent, which ends in invokeAdRevenue.
     */
    override val reportsImpressionLevelRevenue = true
    private val isIba = creationContext.common.isIba

    /**
     * The lazy values are first read inside the loadAd coroutine, so placements and payload are
     * parsed on the first load.
     */
    private val adapterPlacements by lazy { AdmobPlacementData.makeFrom(creationContext.common.placements) }
    private val adapterPayload by lazy { AdmobPayloadData.makeFrom(creationContext.common.payload) }
    private val errorMapper by lazy { AdmobErrorMapper() }
    /**
     * This key matches the "google_admob" key used to wrap adInfoExtraParameters in onAdLoaded.
     */
    private val admobIbaConfigurator by lazy {
        AdmobIbaConfigurator(
            appServices,
            "google_admob"
        )
    }

    /**
     * Holds "revenuePartner" once a load succeeds with a non-blank ad source name;
     * callbackParameters returns this same map, so later writes are visible to it.
     */
    private val parameters = mutableMapOf<String, String>()
    /**
     * Set only in the load success callback and cleared in cleanupAdapter; getAdView treats null
     * as not ready.
     */
    private var ad: AdView? = null

    override fun getBannerAdSize(activity: Activity): BannerAdSizes {
        // Both adaptive variants fill the parent, and only Standard maps to NORMAL.
        return when (adSize) {
            is A11BannerAdSize.AnchoredAdaptive -> BannerAdSizes.FIT_PARENT
            is A11BannerAdSize.InlineAdaptive -> BannerAdSizes.FIT_PARENT
            A11BannerAdSize.Standard -> BannerAdSizes.NORMAL
        }
    }

    override fun getBannerMaxAdSize(activity: Activity): BannerAdSizes {
        return GoogleUtils.getBannerMaxAdSize(
            activity = activity,
            appServices = appServices,
            a11AdSize = adSize
        )
    }

    /**
     * The flag is set before the base load runs.
     */
    override fun loadAd(activity: Activity) {
        maxAdapter = true
        super.loadAd(activity)
        // A WeakReference lets the proxy reach the activity without keeping it from being garbage
        // collected.
        AdmobTMProxy.activityRef = WeakReference(activity)
        // The request is built asynchronously, so loadAd returns before any network work begins;
        // the result arrives only through the callbacks below.
        appServices.taskExecutorService.scope.launch {
            // The latest RTB request id is used only for hybrid placements; other placements send
            // null.
            val requestId =
                if (adapterPlacements.hybrid) RtbRuntimeConfig.getLatestRequestId(AdTypes.BANNER) else null
            val adRequest = AdmobTMProxy.getAdRequest(
                context = activity.applicationContext,
                admobIbaConfigurator = admobIbaConfigurator,
                admobPayloadData = adapterPayload,
                rtbRequestId = requestId,
                requestContext = requestContext,
                adType = "Banner",
                isChildDirected = appServices.privacyService.isChildDirected(),
                doNotSell = appServices.privacyService.doNotSell.value,
                jurisdiction = appServices.privacyService.userConsent.value?.jurisdiction,
                testAds = appServices.developmentModeService.showTestAds,
                mediationGroupKey = adapterPlacements.mediationGroupKey
            )
            // Listeners are attached before ad.loadAd so callbacks from this load reach the
            // adapter, and the view is stored afterwards.
            AdmobProxy.loadBannerAd(
                data = AdmobLoadData(
                    activity,
                    adapterPlacements.placement,
                    adRequest
                ),
                adSize = GoogleUtils.calculateAdmobBannerSize(activity, appServices, adSize),
                onLoadSuccess = { ad ->
                    ad.adListener = Listener(WeakReference(this@AdmobTMBanner))
                    ad.onPaidEventListener = OnPaidEventListener { value ->
                        onPaidEvent(value, ad.responseInfo)
                    }
                    ad.loadAd(adRequest)
                    this@AdmobTMBanner.ad = ad
                },
                onLoadError = { loadError ->
                    invokeAdLoadFailed(loadError)
                }
            )
        }
    }

    /**
     * Each callback that needs the adapter reads the weak reference and does nothing further once
     * the adapter has been collected.
     */
    private class Listener(val adapter: WeakReference<AdmobTMBanner>) : AdListener() {

        private val tag = "Banner"

        override fun onAdClosed() {
            logAdmobCallback(tag, "onAdClosed")
        }

        /**
         * The numeric error code is passed as a string together with the full error for mapping.
         */
        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            logAdmobCallback(tag, "onAdFailedToLoad: code=${loadAdError.code}, message=${loadAdError.message}")
            val adapterInstance = adapter.get()
            adapterInstance?.invokeAdLoadFailed(
                adapterInstance.errorMapper.mapError(loadAdError.code.toString(), loadAdError)
            )
        }

        /**
         * An impression, not a view request, is what triggers the shown callback.
         */
        override fun onAdImpression() {
            logAdmobCallback(tag, "onAdImpression")
            adapter.get()?.invokeAdShownCallback()
        }

        override fun onAdClicked() {
            logAdmobCallback(tag, "onAdClicked")
            adapter.get()?.invokeAdClicked()
        }

        override fun onAdOpened() {
            logAdmobCallback(tag, "onAdOpened")
        }

        override fun onAdLoaded() {
            logAdmobCallback(adType= tag, message ="onAdLoaded")
            // If the adapter is gone, none of the size logging, context updates or the loaded
            // callback happen.
            val adapterInstance = adapter.get() ?: return

            adapterInstance.ad?.let { view ->
                val size = view.adSize
                Timber.internalAdapter.d(
                    "[AdMobBanner] AdSize: ${size?.width}x${size?.height}dp / ${size?.getWidthInPixels(
                        view.context
                    )}x${size?.getHeightInPixels(view.context)}px"
                )
            }

            logAdmobResponseInfo(tag, adapterInstance.ad?.responseInfo)

            logAdmobProFill(
                tag,
                adapterInstance.requestContext?.adMobProMediationGroupId,
                adapterInstance.requestContext?.adMobProMediationGroupPrice,
                adapterInstance.ad?.responseInfo
            )

            // Tail mediation partner taken from the loaded ad source name.
            val tailMediationPartner = adapterInstance.ad?.responseInfo
                ?.loadedAdapterResponseInfo
                ?.adSourceName
                ?.takeIf { it.isNotBlank() }?.also {
                    // A blank or missing source name leaves the map unchanged; for example, an
                    // empty name gives null, so no "revenuePartner" entry is written and
                    // tailMediationPartner becomes null.
                    adapterInstance.parameters["revenuePartner"] = it
                }

            // Each requestContext update is skipped when the context is null, and the loaded
            // callback still fires.
            adapterInstance.requestContext?.let { ctx ->
                ctx.tailMediationPartner = tailMediationPartner
            }
            // The extras are nested under "google_admob"; with no response info the field is set
            // to null.
            adapterInstance.requestContext?.let { ctx ->
                ctx.adInfoExtraParameters = adapterInstance.ad?.responseInfo?.toAdInfoExtraParameters()?.let {
                    mapOf("google_admob" to it)
                }
            }
            // isPriorityAd is computed from the same response info of the loaded view.
            adapterInstance.requestContext?.let { ctx ->
                ctx.isPriorityAd = GoogleUtils.isGamHouseCampaign(adapterInstance.ad?.responseInfo)
            }

            // The loaded callback runs last, so anything reacting to it already sees the partner,
            // extras and priority flag.
            adapterInstance.invokeAdLoaded()
        }
    }

    /**
     * Returns the loaded view and reports it shown; before a successful load or after cleanup it
     * reports AD_NOT_READY and returns null.
     */
    override fun getAdView(): View? {
        return ad?.also {
            invokeAdShown()
        } ?: run {
            invokeAdShowFailed(
                AdShowError(AdAdapterShowErrors.AD_NOT_READY, "Admob banner ad not ready to show")
            )
            null
        }
    }

    /**
     * Runs for each paid event on the view; extraParams is replaced, not merged, before revenue is
     * reported, and revenue is still reported when requestContext is null.
     */
    fun onPaidEvent(event: AdValue, responseInfo: ResponseInfo?) {
        logAdmobPaidEvent(
            adType = "Banner", event = event, responseInfo = responseInfo, mediationGroupId = requestContext?.adMobProMediationGroupId
        )
        requestContext?.extraParams =
            AdmobTMProxy.mapImpressionToEventData(
                event,
                responseInfo
            )
        invokeAdRevenue()
    }


    /**
     * Nulling after destroy makes later getAdView calls report not ready instead of returning a
     * destroyed view.
     */
    override fun cleanupAdapter() {
        ad?.destroy()
        ad = null
    }

    /**
     * The getter returns the live map, not a snapshot.
     */
    override val callbackParameters get() = parameters
}
