/*
 * Turns Google Mobile Ads callbacks for ADX banners, interstitials and rewarded ads into calls on
 * one BaseAdAdapter. Each callback object is built around one ad or view. Every paid event goes
 * through recordPaidEvent, which logs it and stores its event data on the adapter's request
 * context. Banners attach their paid listener only once loaded, and also report revenue. The
 * full-screen callbacks attach it at construction and only store the data. The rewarded callback
 * shares the full-screen events and adds reward completion.
 */
package com.elvelin.inventory.navidad.adapters.adx.callback

import com.elvelin.inventory.api.adapter.errors.AdAdapterShowErrors
import com.elvelin.inventory.api.adapter.errors.AdShowError
import com.elvelin.inventory.navidad.adapters.GoogleUtils
import com.elvelin.inventory.navidad.adapters.adx.AdxErrorMapper
import com.elvelin.inventory.navidad.adapters.adx.logger.logAdx
import com.elvelin.inventory.navidad.adapters.adx.logger.logAdxLoadFailed
import com.elvelin.inventory.navidad.adapters.adx.logger.logAdxPaidEvent
import com.elvelin.inventory.navidad.adapters.adx.recordAdxLoad
import com.elvelin.inventory.navidad.core.adapters.BaseAdAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd

/** Keeps a paid event as [adapter]'s revenue report. */
private fun recordPaidEvent(adapter: BaseAdAdapter, adType: String, value: AdValue, responseInfo: ResponseInfo?) {
    logAdxPaidEvent(adType, value, responseInfo)
    // With no request context, the event data is not kept. A later paid event replaces the data of
    // an earlier one.
    adapter.requestContext?.extraParams = GoogleUtils.mapImpressionToEventData(value, responseInfo)
}

/** The events of a banner or MREC view: load, impression, click, and the revenue of each paid impression. */
internal class AdxBannerCallback(
    private val adapter: BaseAdAdapter,
    private val adView: AdManagerAdView,
    private val adType: String,
) : AdListener() {
    override fun onAdLoaded() {
        // The load is recorded with the view's response info before the adapter is told of the
        // load.
        adapter.recordAdxLoad(adType, adView.responseInfo)
        // The paid listener is set again on each load. The lambda reads adView.responseInfo when
        // the event arrives, and the revenue data is stored before invokeAdRevenue fires.
        adView.setOnPaidEventListener { value ->
            recordPaidEvent(adapter, adType, value, adView.responseInfo)
            adapter.invokeAdRevenue()
        }
        adapter.invokeAdLoaded()
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        logAdxLoadFailed(adType, error)
        // The SDK's integer code reaches the mapper as a string, along with the message and
        // domain. A new mapper is made for each failure.
        adapter.invokeAdLoadFailed(AdxErrorMapper().mapError(error.code.toString(), error.message, error.domain))
    }

    /**
     * For a banner, the impression, not the load, is reported as the ad being shown.
     */
    override fun onAdImpression() = adapter.invokeAdShownCallback()

    override fun onAdClicked() = adapter.invokeAdClicked()
}

/** The events of a shown interstitial; its paid event is the impression's revenue report. */
internal open class AdxFullscreenCallback protected constructor(
    protected val adapter: BaseAdAdapter,
    protected val adType: String,
) : FullScreenContentCallback() {
    /**
     * The public constructor attaches the interstitial's paid listener. The protected one attaches
     * none, so the rewarded subclass can attach its own for a RewardedAd.
     */
    constructor(adapter: BaseAdAdapter, ad: AdManagerInterstitialAd, adType: String) : this(adapter, adType) {
        ad.setOnPaidEventListener { recordPaidEvent(adapter, adType, it, ad.responseInfo) }
    }

    override fun onAdImpression() = adapter.invokeAdShownCallback()

    override fun onAdClicked() = adapter.invokeAdClicked()

    /**
     * Dismissal always reports true.
     */
    override fun onAdDismissedFullScreenContent() = adapter.invokeAdDismissed(true)

    override fun onAdFailedToShowFullScreenContent(error: AdError) {
        logAdx(adType, "onAdFailedToShowFullScreenContent: code=${error.code}, message=${error.message}")
        // Every show failure goes into the OTHER category; only the SDK's message is kept.
        adapter.invokeAdShowFailed(AdShowError(AdAdapterShowErrors.OTHER, error.message))
    }
}

/** The events of a shown rewarded ad, which also earns its reward; its paid event is the impression's revenue report. */
internal class AdxFullscreenRewardedCallback(
    adapter: BaseAdAdapter,
    ad: RewardedAd,
    adType: String,
) : AdxFullscreenCallback(adapter, adType), OnUserEarnedRewardListener {
    /**
     * Runs after the protected superclass constructor, which sets no listener, so the rewarded ad
     * gets exactly one paid listener here.
     */
    init {
        ad.setOnPaidEventListener { recordPaidEvent(adapter, adType, it, ad.responseInfo) }
    }

    override fun onUserEarnedReward(reward: RewardItem) {
        logAdx(adType, "onUserEarnedReward: ${reward.type} x${reward.amount}")
        // Earning the reward is reported as the ad being completed.
        adapter.invokeAdCompleted()
    }
}
