/*
 * Wraps a Google rewarded ad for the FullpageAdProviderProxy contract. load stores the callback
 * and builds the request; for hybrid placements it adds the latest rewarded RTB request id. On
 * success, load attaches ShowAd as the full-screen callback, adds a paid-event listener and keeps
 * the ad. show presents the ad with the same ShowAd as the reward listener, so show failure,
 * impression, click, dismissal and reward all reach the stored proxy. load must run before show.
 */
package com.elvelin.inventory.navidad.adapters.admob

import android.app.Activity
import android.content.Context

import com.elvelin.inventory.api.adapter.AdProviderProxyCallback
import com.elvelin.inventory.api.adapter.FullpageAdProviderProxy
import com.elvelin.inventory.api.adapter.InitStatus
import com.elvelin.inventory.api.adapter.errors.AdAdapterShowErrors
import com.elvelin.inventory.api.adapter.errors.AdShowError
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.LegislationData
import com.elvelin.inventory.api.o7.legislation.AdapterPrivacy
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.GoogleUtils
import com.elvelin.inventory.navidad.adapters.admob.payloads.AdmobPayloadData
import com.elvelin.inventory.navidad.adapters.admob.placements.AdmobLoadData
import com.elvelin.inventory.navidad.adapters.admob.placements.AdmobPlacementData
import com.elvelin.inventory.navidad.core.common.RtbRuntimeConfig
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd

import java.lang.ref.WeakReference

class AdmobRewardedAdapter(
    placements: Map<String, String>,
    payload: Map<String, Any?>,
    private val isIba: Boolean,
    private val appServices: AppServices
) : FullpageAdProviderProxy {
    override val reportsImpressionLevelRevenue: Boolean = true

    private var ad: RewardedAd? = null
    private val adapterPlacements by lazy { AdmobPlacementData.makeFrom(placements) }
    private val adapterPayload by lazy { AdmobPayloadData.makeFrom(payload) }
    private val errorMapper by lazy { AdmobErrorMapper() }
    private val admobIbaConfigurator by lazy { AdmobIbaConfigurator(appServices, "google_admob") }
    private val showAd by lazy { ShowAd(this) }

    private var proxy: AdProviderProxyCallback? = null

    override suspend fun load(activity: Activity, callback: AdProviderProxyCallback) {
        proxy = callback
        val placement = adapterPlacements.placement
        // The last argument depends on the placement: hybrid true passes
        // RtbRuntimeConfig.getLatestRequestId(AdTypes.REWARDED), and hybrid false passes null.
        val request = AdmobProxy.getAdRequest(
            activity.applicationContext,
            isIba,
            admobIbaConfigurator,
            adapterPayload,
            if (adapterPlacements.hybrid)
                RtbRuntimeConfig.getLatestRequestId(
                    AdTypes.REWARDED
                ) else null
        )
        // The full-screen callback and the paid listener are attached before the ad is stored and
        // adLoaded is sent, so a show that follows at once already has them. The error path calls
        // the load parameter callback directly instead of proxy.
        AdmobProxy.loadRewardedVideoAd(
            AdmobLoadData(activity, placement, request),
            onLoadSuccess = { loadedAd ->
                loadedAd.fullScreenContentCallback = showAd
                loadedAd.setOnPaidEventListener { adValue ->
                    proxy?.saveAdditionalParams(GoogleUtils.mapImpressionToEventData(adValue, loadedAd.responseInfo))
                }
                ad = loadedAd
                proxy?.adLoaded()
            },
            onLoadError = { error ->
                callback.adLoadFailed(error)
            }
        )
    }

    /**
     * A missing ad is reported as AD_NOT_READY.
     */
    override fun show(activity: Activity) {
        val rewardedAd = ad
        if (rewardedAd == null) {
            proxy?.adShowFailed(AdShowError(AdAdapterShowErrors.AD_NOT_READY, "Admob rewarded not ready to show"))
        } else {
            // adShown is sent right after show is requested, not when the SDK confirms it. A
            // failure to present arrives later through onAdFailedToShowFullScreenContent, so both
            // adShown and adShowFailed can reach the caller.
            rewardedAd.setImmersiveMode(true)
            rewardedAd.show(activity, showAd)
            proxy?.adShown()
        }
    }

    override fun init(
        context: Context,
        data: LegislationData,
        onResolution: (InitStatus) -> Unit,
        onPrivacy: (AdapterPrivacy) -> Unit
    ) {
        onResolution(InitStatus.Initialized)
    }

    /**
     * The loaded ad is kept as it is; nothing is released here.
     */
    override fun clean() {
        //nothing to do
    }

    /**
     * Holds the adapter only through a WeakReference, so it does not keep the adapter alive. Any
     * event that arrives after the adapter is collected is dropped.
     */
    private class ShowAd(adapter: AdmobRewardedAdapter) : FullScreenContentCallback(), OnUserEarnedRewardListener {
        val ref = WeakReference(adapter)

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            ref.get()?.apply {
                // SDK show errors are turned into an AdShowError from their numeric code and
                // message.
                proxy?.adShowFailed(errorMapper.mapShowError(adError.code, adError.message))
            }
        }

        override fun onAdImpression() {
            ref.get()?.apply {
                proxy?.adImpression()
            }
        }

        override fun onAdDismissedFullScreenContent() {
            ref.get()?.apply {
                proxy?.adClosed()
            }
        }

        override fun onAdClicked() {
            ref.get()?.apply {
                proxy?.adClicked()
            }
        }

        /**
         * Only the fact that a reward was earned is forwarded; the amount and type in rewardItem
         * are not passed on.
         */
        override fun onUserEarnedReward(rewardItem: RewardItem) {
            ref.get()?.apply {
                proxy?.adRewarded()
            }
        }
    }
}
