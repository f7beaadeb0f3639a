/*
 * Loads and shows one AdMob interstitial for the inventory adapter framework. loadAd builds a
 * request in a coroutine, hands it to AdmobProxy, and on success records the revenue partner,
 * extra ad info and a paid-event listener on the request context before storing the ad and
 * reporting it loaded. showAd works only after that success: it attaches a ShowCallback and shows
 * the stored ad, and ShowCallback then forwards SDK events back to the adapter. The ad and
 * parameters fields are filled by the load callback and read by showAd and callbackParameters.
 */
package com.elvelin.inventory.navidad.adapters.admob.tm

import android.app.Activity
import com.elvelin.inventory.api.adapter.errors.AdAdapterShowErrors
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.api.adapter.errors.AdShowError
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.GoogleUtils
import com.elvelin.inventory.navidad.adapters.toAdInfoExtraParameters
import com.elvelin.inventory.navidad.adapters.admob.AdmobErrorMapper
import com.elvelin.inventory.navidad.adapters.admob.AdmobIbaConfigurator
import com.elvelin.inventory.navidad.adapters.admob.AdmobProxy
import com.elvelin.inventory.navidad.adapters.admob.payloads.AdmobPayloadData
import com.elvelin.inventory.navidad.adapters.admob.placements.AdmobLoadData
import com.elvelin.inventory.navidad.adapters.admob.placements.AdmobPlacementData
import com.elvelin.inventory.navidad.adapters.admob.tm.logger.logAdmobCallback
import com.elvelin.inventory.navidad.adapters.admob.tm.logger.logAdmobPaidEvent
import com.elvelin.inventory.navidad.adapters.admob.tm.logger.logAdmobProFill
import com.elvelin.inventory.navidad.adapters.admob.tm.logger.logAdmobResponseInfo
import com.elvelin.inventory.navidad.ads.interstitials.InterstitialBaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.adapters.filters.context.AdapterFilterContext
import com.elvelin.inventory.navidad.core.adapters.filters.context.adapterFilterContext
import com.elvelin.inventory.navidad.core.common.RtbRuntimeConfig
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch

internal class AdmobTMInterstitial(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
) : InterstitialBaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher) {
    companion object {
        internal const val TAG = "Interstitial"
        private const val CALLBACK_PARAMETER_PARTNER_NAME = "revenuePartner"
    }

    /**
     * True because every paid event from the loaded ad is forwarded to the request context through
     * setExtraParams.
     */
    override val reportsImpressionLevelRevenue: Boolean = true

    /**
     * Read once at construction and later reported as ibaAdapter in filterContext.
     */
    private val isIba = creationContext.common.isIba

    /**
     * Lazy, so the placement data is first parsed inside the loadAd coroutine rather than at
     * construction.
     */
    private val adapterPlacements: AdmobPlacementData by lazy {
        AdmobPlacementData.makeFrom(creationContext.common.placements)
    }

    private val adapterPayload: AdmobPayloadData by lazy {
        AdmobPayloadData.makeFrom(creationContext.common.payload)
    }

    private val errorMapper: AdmobErrorMapper by lazy {
        AdmobErrorMapper()
    }

    /**
     * The "google_admob" key matches the key under which load success stores the response info as
     * extra parameters.
     */
    private val admobIbaConfigurator: AdmobIbaConfigurator by lazy {
        AdmobIbaConfigurator(
            appServices,
            "google_admob",
        )
    }

    /**
     * Stays null until a load succeeds; showAd reports AD_NOT_READY while it is null.
     */
    private var ad: InterstitialAd? = null

    /**
     * The only key written is revenuePartner, and only when the loaded ad names a non-blank ad
     * source.
     */
    private val parameters: MutableMap<String, String> = mutableMapOf()

    override fun loadAd(activity: Activity) {
        maxAdapter = true
        // A weak reference lets the activity be garbage collected even while the proxy still
        // points to it.
        AdmobTMProxy.activityRef = WeakReference(activity)
        // The request is built and loaded on the task executor scope, so loadAd returns at once
        // and the outcome arrives later through invokeAdLoaded or invokeAdLoadFailed.
        appServices.taskExecutorService.scope.launch {
            // Only hybrid placements carry the latest interstitial RTB request id; other
            // placements send null.
            val requestId =
                if (adapterPlacements.hybrid)
                    RtbRuntimeConfig.getLatestRequestId(AdTypes.INTERSTITIAL)
                else
                    null
            // The trailing positional arguments pass the child-directed flag, do-not-sell value,
            // consent jurisdiction, test-ads setting and mediation group key into the request.
            val request = AdmobTMProxy.getAdRequest(
                context = activity.applicationContext,
                admobIbaConfigurator = admobIbaConfigurator,
                admobPayloadData = adapterPayload,
                rtbRequestId = requestId,
                requestContext = requestContext,
                adType = TAG,
                appServices.privacyService.isChildDirected,
                appServices.privacyService.doNotSell.value,
                appServices.privacyService.userConsent.value?.jurisdiction,
                appServices.developmentModeService.showTestAds,
                adapterPlacements.mediationGroupKey,
            )

            val loadData = AdmobLoadData(
                activity,
                adapterPlacements.placement,
                request,
            )
            AdmobProxy.loadInterstitialAd(
                data = loadData,
                onLoadSuccess = { ad: InterstitialAd ->
                    logAdmobResponseInfo(TAG, ad.responseInfo)
                    logAdmobProFill(
                        TAG,
                        requestContext?.adMobProMediationGroupId,
                        requestContext?.adMobProMediationGroupPrice,
                        ad.responseInfo,
                    )

                    val revenuePartner =
                        ad.responseInfo.loadedAdapterResponseInfo?.adSourceName?.let { partnerCandidate ->
                            partnerCandidate.ifBlank { null }
                        }
                    logAdmobCallback(TAG, "onLoadSuccess: revenuePartner=$revenuePartner")
                    revenuePartner?.let { partner ->
                        this@AdmobTMInterstitial
                            .parameters[CALLBACK_PARAMETER_PARTNER_NAME] = partner
                    }
                    requestContext?.setTailMediationPartner(revenuePartner)
                    requestContext?.setAdInfoExtraParameters(
                        mapOf(
                            "google_admob" to ad.responseInfo.toAdInfoExtraParameters()
                        )
                    )
                    requestContext?.isPriorityAd = GoogleUtils.isGamHouseCampaign(ad.responseInfo)

                    ad.setOnPaidEventListener { value ->
                        logAdmobPaidEvent(
                            TAG,
                            value,
                            ad.responseInfo,
                            requestContext?.adMobProMediationGroupId,
                        )

                        requestContext?.setExtraParams(
                            AdmobTMProxy.mapImpressionToEventData(value, ad.responseInfo),
                        )
                    }

                    this@AdmobTMInterstitial.ad = ad
                    invokeAdLoaded()
                }, { loadError: AdRequestError ->
                    logAdmobCallback(TAG, "onLoadError: $loadError")
                    invokeAdLoadFailed(loadError)
                })
        }
    }

    override fun showAd(activity: Activity) {
        // A local copy lets the null check hold even if the field changes afterwards.
        val ad = this.ad
        if (ad == null) {
            invokeAdShowFailed(
                AdShowError(
                    AdAdapterShowErrors.AD_NOT_READY,
                    "Admob interstitial not ready to show"
                )
            )
            return
        }

        logAdmobCallback(TAG, "showAd")

        // The callback holds the adapter weakly, so the SDK keeping the callback does not keep the
        // adapter alive.
        ad.fullScreenContentCallback = ShowCallback(WeakReference(this@AdmobTMInterstitial))
        ad.setImmersiveMode(true)

        // invokeAdShown runs right after show() returns, without waiting for an SDK event; the
        // impression itself is reported later through onAdImpression.
        ad.show(activity)
        invokeAdShown()
    }

    /**
     * Returns the live parameters map, so it reflects the revenue partner once a load has
     * succeeded.
     */
    override val callbackParameters: Map<String, String> get() = parameters

    /**
     * A new filter context is built on each read from the creation context and the isIba flag.
     */
    override val filterContext: AdapterFilterContext get() = adapterFilterContext {
        this.providerNetworkName = creationContext.common.adNetworkName
        this.staticIntegration = true
        this.ibaAdapter = isIba
        this.adUnitId = creationContext.common.adUnit.id
    }

    override fun cleanupAdapter() {
        // no-op
    }

    /**
     * Each callback logs the event and then does nothing more if the adapter has already been
     * collected.
     */
    internal class ShowCallback(
        val adapter: WeakReference<AdmobTMInterstitial>,
    ) : FullScreenContentCallback() {
        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            logAdmobCallback(
                TAG,
                "onAdFailedToShowFullScreenContent: code=${adError.code}, message=${adError.message}",
            )
            // The SDK error code and message are turned into the framework's show error by
            // errorMapper.
            adapter.get()?.let { interstitial ->
                interstitial.invokeAdShowFailed(
                    interstitial.errorMapper.mapShowError(adError.code, adError.message)
                )
            }
        }

        override fun onAdImpression() {
            logAdmobCallback(TAG, "onAdImpression")
            // The SDK impression is reported separately from invokeAdShown, which was already
            // called in showAd.
            adapter.get()?.invokeAdShownCallback()
        }

        override fun onAdDismissedFullScreenContent() {
            logAdmobCallback(TAG, "onAdDismissedFullScreenContent")
            adapter.get()?.invokeAdDismissed(true)
        }

        override fun onAdClicked() {
            logAdmobCallback(TAG, "onAdClicked")
            adapter.get()?.invokeAdClicked()
        }
    }
}
