/*
 * Connects a Google Mobile Ads rewarded ad to the RewardedBaseAdAdapter lifecycle. loadAd builds a
 * request on the task executor's coroutine scope through AdmobTMProxy and loads it through
 * AdmobProxy. On success it copies response details into requestContext and callbackParameters,
 * attaches a paid-event listener, keeps the ad and reports the load. showAd needs that kept ad, so
 * it only works after a successful load; otherwise it reports AD_NOT_READY. Two nested callback
 * classes hold the adapter weakly and pass full-screen and reward events on to the base class
 * invoke methods.
 */
package com.elvelin.inventory.navidad.adapters.admob.tm

import android.app.Activity
import com.elvelin.inventory.api.adapter.errors.AdAdapterShowErrors
import com.elvelin.inventory.api.adapter.errors.AdShowError
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.GoogleUtils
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
import com.elvelin.inventory.navidad.adapters.toAdInfoExtraParameters
import com.elvelin.inventory.navidad.ads.rewarded.RewardedBaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.adapters.filters.context.SampleAdapterFilterContext
import com.elvelin.inventory.navidad.core.common.RtbRuntimeConfig
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch

class AdmobTMRewarded(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher
) : RewardedBaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher) {
    /**
     * Null until the load success callback assigns it; showAd reads it to decide between showing
     * and reporting not ready.
     */
    private var ad: RewardedAd? = null
    private val isIba = creationContext.common.isIba
    /**
     * Gets a revenuePartner entry on each load whose source name is not blank; nothing here
     * removes entries, so a key written by an earlier load stays.
     */
    override val callbackParameters = mutableMapOf<String, String>()

    /**
     * Lazy, so the placement data is first parsed when loadAd reads it rather than at
     * construction.
     */
    private val adapterPlacements: AdmobPlacementData by lazy { AdmobPlacementData.makeFrom(creationContext.common.placements) }

    private val adapterPayload: AdmobPayloadData by lazy { AdmobPayloadData.makeFrom(creationContext.common.payload) }

    private val errorMapper: AdmobErrorMapper by lazy { AdmobErrorMapper() }
    private val admobIbaConfigurator by lazy { AdmobIbaConfigurator(
        appServices,
        "google_admob"
    )}

    /**
     * A getter, so a new filter context is built on every read.
     */
    override val filterContext: SampleAdapterFilterContext get() {
        return SampleAdapterFilterContext.Builder()
            .networkName(creationContext.common.adNetworkName)
            .isStaticIntegration(true)
            .isIbaAdapter(isIba)
            .adUnit(creationContext.common.adUnit.id)
            .build()
    }

    override val reportsImpressionLevelRevenue get() = true

    override fun loadAd(activity: Activity) {
        maxAdapter = true
        // Held through a WeakReference so the proxy does not keep the activity from being
        // collected.
        AdmobTMProxy.activityRef = WeakReference(activity)

        appServices.taskExecutorService.scope.launch {
            // Only hybrid placements ask RtbRuntimeConfig for a request id; every other placement
            // passes null to getAdRequest.
            val latestRequestId = if (adapterPlacements.hybrid) {
                RtbRuntimeConfig.getLatestRequestId(AdTypes.REWARDED)
            } else {
                null
            }

            val adRequest = AdmobTMProxy.getAdRequest(
                activity.applicationContext,
                admobIbaConfigurator,
                adapterPayload,
                latestRequestId,
                requestContext,
                "Rewarded",
                appServices.privacyService.isChildDirected,
                appServices.privacyService.doNotSell.value,
                appServices.privacyService.userConsent.value?.jurisdiction,
                appServices.developmentModeService.showTestAds,
                adapterPlacements.mediationGroupKey
            )
            AdmobProxy.loadRewardedVideoAd(
                AdmobLoadData(
                    activity,
                    adapterPlacements.placement,
                    adRequest
                ),
                { ad ->
                    logAdmobResponseInfo("Rewarded", ad.responseInfo)

                    // Both values are null when requestContext is null, and they are passed to the
                    // fill log as they are.
                    val proGroupId = requestContext?.adMobProMediationGroupId
                    val proGroupPrice = requestContext?.adMobProMediationGroupPrice
                    logAdmobProFill(
                        "Rewarded",
                        proGroupId,
                        proGroupPrice,
                        ad.responseInfo
                    )
                    // takeIf turns a blank source name into null, so an empty or all-space name
                    // adds no callback parameter and sets tailMediationPartner to null.
                    val revenuePartner = ad.responseInfo.loadedAdapterResponseInfo
                        ?.adSourceName
                        ?.takeIf { name -> name.isNotBlank() }

                    logAdmobCallback("Rewarded", "onLoadSuccess: revenuePartner=$revenuePartner")
                    revenuePartner?.let { nonNullPartner ->
                        callbackParameters["revenuePartner"] = nonNullPartner
                    }
                    // Assigned even when revenuePartner is null, replacing any partner left on the
                    // context.
                    requestContext?.tailMediationPartner = revenuePartner
                    requestContext?.adInfoExtraParameters = mapOf(
                        "google_admob" to ad.responseInfo.toAdInfoExtraParameters()
                    )
                    requestContext?.isPriorityAd = GoogleUtils.isGamHouseCampaign(ad.responseInfo)
                    // Paid events can arrive after load, for example during display, and each one
                    // overwrites requestContext.extraParams with data mapped from that event's
                    // value.
                    ad.onPaidEventListener = OnPaidEventListener { adValue ->
                        logAdmobPaidEvent(
                            "Rewarded",
                            adValue,
                            ad.responseInfo,
                            requestContext?.adMobProMediationGroupId
                        )
                        requestContext?.extraParams = AdmobTMProxy.mapImpressionToEventData(
                            adValue, ad.responseInfo
                        )
                    }
                    // The ad is stored before invokeAdLoaded so that a show started in response to
                    // the load callback finds it.
                    this@AdmobTMRewarded.ad = ad
                    invokeAdLoaded()
                },
                {
                    // The failure path leaves the ad field untouched and only logs and reports the
                    // error.
                    logAdmobCallback("Rewarded", "onLoadError: $it")
                    invokeAdLoadFailed(it)
                })
        }
    }

    override fun showAd(activity: Activity) {
        ad?.let {
            logAdmobCallback("Rewarded", "showAd")
            // Both callbacks are attached before show so that no event raised while showing is
            // lost; each holds the adapter weakly.
            it.fullScreenContentCallback = ShowCallback(WeakReference(this))
            it.setImmersiveMode(true)
            it.show(activity, RewardedCallback(WeakReference(this)))
            // Reported as soon as show returns, separately from the impression callback; a later
            // show failure still arrives through ShowCallback.
            invokeAdShown()
        } ?: run {
            // Taken when no load has succeeded, so there is no ad to show.
            invokeAdShowFailed(AdShowError(AdAdapterShowErrors.AD_NOT_READY, "Admob rewarded not ready to show"))
        }
    }

    override fun cleanupAdapter() {}

    /**
     * Once the adapter has been garbage collected, adapter.get() returns null and every event is
     * only logged.
     */
    private class ShowCallback(private val adapter: WeakReference<AdmobTMRewarded>) : FullScreenContentCallback() {
        override fun onAdClicked() {
            logAdmobCallback("Rewarded", "onAdClicked")
            adapter.get()?.invokeAdClicked()
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            logAdmobCallback(
                "Rewarded",
                "onAdFailedToShowFullScreenContent: code=${adError.code}, message=${adError.message}"
            )
            // The Google error code and message are turned into the adapter's show error by
            // errorMapper before being reported.
            adapter.get()?.let { rewarded ->
                rewarded.invokeAdShowFailed(
                    rewarded.errorMapper.mapShowError(
                        adError.code,
                        adError.message
                    )
                )
            }
        }

        override fun onAdImpression() {
            logAdmobCallback("Rewarded", "onAdImpression")
            // The SDK's impression event maps to invokeAdShownCallback, which is separate from the
            // invokeAdShown call made in showAd.
            adapter.get()?.invokeAdShownCallback()
        }

        override fun onAdDismissedFullScreenContent() {
            logAdmobCallback("Rewarded", "onAdDismissedFullScreenContent")
            // Every dismissal is reported with true.
            adapter.get()?.invokeAdDismissed(true)
        }
    }

    private class RewardedCallback(private val adapter: WeakReference<AdmobTMRewarded>) : OnUserEarnedRewardListener {
        override fun onUserEarnedReward(reward: RewardItem) {
            logAdmobCallback(
                "Rewarded",
                "onUserEarnedReward: type=${reward.type}, amount=${reward.amount}"
            )
            // Earning a reward is what marks the rewarded ad as completed; the reward type and
            // amount are only logged.
            adapter.get()?.invokeAdCompleted()
        }
    }

}
