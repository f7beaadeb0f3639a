/*
 * Loads and shows a rewarded ad whose creative comes from a winning header bid, using the Google
 * Mobile Ads SDK. getRtbImpressionExtension supplies query signals for the bid request. loadAd
 * then hands the winning creative to RewardedAd.load, and adListener stores the ad, scores it and
 * reports it loaded. showAd checks the bid before showing. FullScreenListener turns SDK show-time
 * events into the base class's invoke callbacks. The lazily resolved rtbContext is shared by load,
 * show, scoring, impression tracking and callback parameters.
 */
package com.elvelin.inventory.navidad.adapters.admobhb

import android.app.Activity
import com.elvelin.felis.base.logger.internal
import com.elvelin.inventory.api.adapter.errors.AdAdapterLoadErrors
import com.elvelin.inventory.api.adapter.errors.AdAdapterShowErrors
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.api.adapter.errors.AdShowError
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.admob.AdmobErrorMapper
import com.elvelin.inventory.navidad.adapters.admob.AdmobIbaConfigurator
import com.elvelin.inventory.navidad.adapters.admob.payloads.AdmobPayloadData
import com.elvelin.inventory.navidad.adapters.admob.placements.AdmobPlacementData
import com.elvelin.inventory.navidad.adapters.rtb.RtbDataConsumerAdapter
import com.elvelin.inventory.navidad.adapters.rtb.creative.ImpressionTracking
import com.elvelin.inventory.navidad.ads.rewarded.RewardedBaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.adapters.filters.context.adapterFilterContext
import com.elvelin.inventory.navidad.core.selection.getValidRtbContext
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdFormat
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import timber.log.Timber

@Suppress("unused")
internal class AdMobHBRendererRewardedAdapter(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
    private val impressionTracking: ImpressionTracking?
) : RewardedBaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher),
    RtbDataConsumerAdapter {

    /**
     * Holds the loaded ad from onAdLoaded until cleanupAdapter clears it; it is null before a load
     * succeeds.
     */
    private var ad: RewardedAd? = null

    private val adFormat = AdFormat.REWARDED

    /**
     * Parsed once on first use; placement is the ad unit passed to RewardedAd.load and
     * requestAgent is used for the signal request.
     */
    private val adapterPlacements by lazy {
        AdmobPlacementData.makeFrom(creationContext.common.placements)
    }

    private val adapterPayload: AdmobPayloadData by lazy {
        AdmobPayloadData.makeFrom(creationContext.common.payload)
    }

    /**
     * Kotlin lazy computes this on first access and caches it, so if requestContext is still null
     * at that moment the context stays null for this adapter's lifetime.
     */
    private val rtbContext by lazy {
        requestContext?.getValidRtbContext(this)
    }

    private val errorMapper by lazy {
        AdmobErrorMapper()
    }

    private val ibaConfigurator by lazy {
        AdmobIbaConfigurator(appServices, "google_admob")
    }

    private val adListener = object : RewardedAdLoadCallback() {
        // The listener is attached before the ad is stored and reported, so every later show event
        // of this ad reaches this adapter.
        override fun onAdLoaded(ad: RewardedAd) {
            ad.fullScreenContentCallback = fullScreenListener
            this@AdMobHBRendererRewardedAdapter.ad = ad
            loadAdCallback()
        }

        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            // The SDK's numeric code is passed as a string together with the error for mapping.
            invokeAdLoadFailed(errorMapper.mapError(loadAdError.code.toString(), loadAdError))
        }
    }

    /**
     * One object serves as both the full-screen callback set on the ad and the reward listener
     * passed to show.
     */
    private inner class FullScreenListener : FullScreenContentCallback(), OnUserEarnedRewardListener {
        /**
         * Left empty; impression tracking is fired from onAdShowedFullScreenContent instead.
         */
        override fun onAdImpression() {
        }

        override fun onAdClicked() {
            invokeAdClicked()
        }

        override fun onAdDismissedFullScreenContent() {
            invokeAdDismissed(true)
        }

        override fun onAdFailedToShowFullScreenContent(
            adError: AdError
        ) {
            // Every SDK show failure maps to OTHER, keeping only the SDK message.
            invokeAdShowFailed(AdShowError(AdAdapterShowErrors.OTHER, adError.message))
        }

        override fun onAdShowedFullScreenContent() {
            invokeAdShownCallback()
            // Copied to a local because a delegated property cannot be smart-cast after the null
            // check.
            val impressionRtbContext = rtbContext
            if (impressionRtbContext != null) {
                impressionTracking?.triggerImpressions(impressionRtbContext)
            }
        }

        /**
         * Earning the reward is what counts as completing the ad.
         */
        override fun onUserEarnedReward(reward: RewardItem) {
            invokeAdCompleted()
        }
    }

    /**
     * adListener only reads this field when a load finishes, after construction, so declaring it
     * below adListener is fine.
     */
    private val fullScreenListener = FullScreenListener()

    // Adapter Callbacks
    override fun configureHeaderBiddingPrivacy(activity: Activity) {
        // Applies the content rating and child-directed settings before the bid request is made.
        AdmobHBPrivacy.setPrivacy(ibaConfigurator, adapterPayload, activity, creationContext.common.isIba)
    }

    override fun loadAd(activity: Activity) {
        // The creative is the winning bid's markup; with no context or no creative the SDK is
        // never called and the load fails as NO_FILL.
        val rtbAdMarkup = rtbContext?.creative
        if (rtbAdMarkup == null) {
            invokeAdLoadFailed(AdRequestError(AdAdapterLoadErrors.NO_FILL, "Admob $adFormat returned no fill"))
            return
        }

        val adRequest = AdRequest.Builder()
            .setAdString(rtbAdMarkup)
            .build()

        // The outcome arrives asynchronously in adListener.
        RewardedAd.load(activity, adapterPlacements.placement, adRequest, adListener)
    }

    override fun showAd(activity: Activity) {
        // this check should return true if the adTag is expired
        if (rtbContext?.bidExpired() == true) {
            invokeAdShowFailed(AdShowError(
                AdAdapterShowErrors.AD_EXPIRED, "Admob HB $adFormat ad bid expiration reached"))
            return
        }
        // Without a valid RTB context there is nothing to show
        if (rtbContext == null) {
            invokeAdShowFailed(AdShowError(
                AdAdapterShowErrors.AD_NOT_READY, "Admob HB $adFormat ad is not ready."))
            return
        }

        // The adapter reports shown before calling the SDK; the SDK later triggers
        // invokeAdShownCallback separately through onAdShowedFullScreenContent.
        invokeAdShown()
        ad?.show(activity, fullScreenListener)
    }

    override fun cleanupAdapter() {
        ad = null
    }

    private fun loadAdCallback() {
        // Score the ad with the price of the first winning bid
        score = rtbContext?.seatBid?.bid?.firstOrNull()?.price
        requestContext?.setRevenueDataFromRtbContext(rtbContext)
        invokeAdLoaded()
    }

    // RtbDataConsumerAdapter Callbacks
    override suspend fun getRtbImpressionExtension(activity: Activity): Map<String, Any> {
        // Suspends while the SDK builds query info for the rewarded format; the result is nested
        // under "google_admob" then "gdem_signals" in the impression extension.
        Timber.internal("admobhb").d("AdmobHB starting gdem_signals request")
        val queryInfo = AdMobHBBidderToken.getQueryInfo(activity, adFormat, adapterPlacements.requestAgent)
        return mapOf("google_admob" to mapOf("gdem_signals" to queryInfo))
    }

    override val callbackParameters: Map<String, String> get() {
        // Uses the winning bid's parameters when a context exists, otherwise the base class
        // defaults.
        return rtbContext?.winningBidAdParameters() ?: super.callbackParameters
    }

    // AdAdapter Callbacks
    override val filterContext get() = adapterFilterContext {
        providerNetworkName = creationContext.common.adNetworkName
        adUnitId = creationContext.common.adUnit.id
        // The qualified this is needed because inside the builder lambda an unqualified
        // storageCount would resolve to the builder's own property.
        storageCount = this@AdMobHBRendererRewardedAdapter.storageCount
        ibaAdapter = creationContext.common.isIba
    }

    override val adapterParameters: Map<String, Any> get() {
        // Recomputed on each access from the payload's priceThreshold.
        return mapOf("kvtT" to adapterPayload.priceThreshold)
    }
}
