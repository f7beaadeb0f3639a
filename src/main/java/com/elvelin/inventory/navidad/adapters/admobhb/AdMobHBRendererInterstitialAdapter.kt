/*
 * Loads and shows an interstitial through the Google Mobile Ads SDK from a header-bidding win: the
 * creative string in the lazily resolved RTB context becomes the ad string of the load request.
 * adListener stores the loaded ad and runs loadAdCallback, which sets the score and revenue before
 * reporting the load. showAd checks the bid before showing, and fullScreenListener forwards SDK
 * events to the base adapter and fires impression tracking. The ad is set only by a successful
 * load and is cleared by cleanupAdapter. getRtbImpressionExtension supplies the signals sent with
 * the bid request.
 */
package com.elvelin.inventory.navidad.adapters.admobhb

import android.app.Activity
import com.elvelin.felis.base.logger.internal
import com.elvelin.inventory.api.adapter.errors.AdAdapterLoadErrors
import com.elvelin.inventory.api.adapter.errors.AdAdapterShowErrors
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.api.adapter.errors.AdShowError
import com.elvelin.inventory.api.core.CreativeApi
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.admob.AdmobErrorMapper
import com.elvelin.inventory.navidad.adapters.admob.AdmobIbaConfigurator
import com.elvelin.inventory.navidad.adapters.admob.payloads.AdmobPayloadData
import com.elvelin.inventory.navidad.adapters.admob.placements.AdmobPlacementData
import com.elvelin.inventory.navidad.adapters.rtb.RtbDataConsumerAdapter
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbContext
import com.elvelin.inventory.navidad.adapters.rtb.creative.ImpressionTracking
import com.elvelin.inventory.navidad.ads.interstitials.InterstitialBaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.adapters.filters.context.AdapterFilterContext
import com.elvelin.inventory.navidad.core.adapters.filters.context.adapterFilterContext
import com.elvelin.inventory.navidad.core.selection.getValidRtbContext
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdFormat
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import timber.log.Timber

/**
 * AdMobHB HB Interstitial adapter
 */
internal class AdMobHBRendererInterstitialAdapter(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
    private val impressionTracking: ImpressionTracking?,
) : InterstitialBaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher), RtbDataConsumerAdapter {

    /**
     * Used in the error messages and in the query-info request for the bidding signals.
     */
    private val adFormat = AdFormat.INTERSTITIAL

    /////////////////////////////////////////////////////////////////////////
    // PLACEMENT DATA
    /////////////////////////////////////////////////////////////////////////
    private val adapterPlacements by lazy { AdmobPlacementData.makeFrom(creationContext.common.placements) }

    //////////////////////////////////////////////////////////////////////////
    // DATA
    //////////////////////////////////////////////////////////////////////////
    private val adapterPayload by lazy { AdmobPayloadData.makeFrom(creationContext.common.payload) }

    /**
     * An [RtbContext] associated with the possible RTB context that was passed.
     *
     * Resolved once, on first access, from whatever requestContext holds then; later changes to
     * the request context are not picked up.
     */
    private val rtbContext by lazy { requestContext?.getValidRtbContext(this) }
    private val errorMapper by lazy { AdmobErrorMapper() }

    /**
     * The "google_admob" key matches the outer key of the map built in getRtbImpressionExtension.
     */
    private val ibaConfigurator by lazy { AdmobIbaConfigurator(appServices, "google_admob") }

   override fun configureHeaderBiddingPrivacy(activity: Activity) {
        // The isIba flag from the creation context decides how the configurator applies privacy
        // settings for this request.
        AdmobHBPrivacy.setPrivacy(ibaConfigurator, adapterPayload, activity, creationContext.common.isIba)
    }

    /**
     * Loads the ad
     */
    override fun loadAd(activity: Activity) {
        // HB ads require the context to be present
        val adString = rtbContext?.creative
        // A missing context or a context with no creative is reported as NO_FILL, and no SDK
        // request is made.
        if (adString == null) {
            invokeAdLoadFailed(
                AdRequestError(
                    AdAdapterLoadErrors.NO_FILL,
                    "Admob $adFormat returned no fill"
                )
            )
            return
        }

        // The won bid's creative is passed as the ad string, so the SDK loads that creative for
        // the configured placement.
        val adRequest = AdRequest.Builder().setAdString(adString).build()
        InterstitialAd.load(activity, adapterPlacements.placement, adRequest, adListener)
    }

    /**
     * The listener to the Admob SDK loading callback.
     */
    private val adListener = object : InterstitialAdLoadCallback() {
        override fun onAdLoaded(newAd: InterstitialAd) {
            // The callback is attached before the ad is stored and reported, so every full-screen
            // event of this ad reaches the adapter.
            newAd.fullScreenContentCallback = fullScreenListener

            ad = newAd
            loadAdCallback()
        }

        override fun onAdFailedToLoad(loadError: LoadAdError) {
            // The mapper takes the numeric SDK code as a string and also receives the full error
            // object.
            invokeAdLoadFailed(errorMapper.mapError(loadError.code.toString(), error = loadError))
        }
    }

    /**
     * The listener to the ad callbacks.
     */
    private val fullScreenListener = object : FullScreenContentCallback() {
        override fun onAdClicked() {
            invokeAdClicked()
        }

        override fun onAdDismissedFullScreenContent() {
            // A dismissal is reported with userEngaged set to true.
            invokeAdDismissed(userEngaged = true)
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            invokeAdShowFailed(AdShowError(AdAdapterShowErrors.OTHER, adError.message))
        }

        override fun onAdShowedFullScreenContent() {
            invokeAdShownCallback()
            // Impressions fire after the shown callback, and only when both an RTB context and a
            // tracker exist.
            rtbContext?.let { ctx ->
                impressionTracking?.triggerImpressions(ctx)
            }
        }
    }

    /**
     * The instance of the interstitial ad. Set when we get a successful callback from loading an ad.
     */
    private var ad: InterstitialAd? = null

    /**
     * Show the ad
     */
    override fun showAd(activity: Activity) {
        // Expiry is checked first, so an expired bid reports AD_EXPIRED rather than AD_NOT_READY.
        // When the context is null the comparison is false and the next check handles it.
        if (rtbContext?.bidExpired() == true) {
            invokeAdShowFailed(
                AdShowError(AdAdapterShowErrors.AD_EXPIRED,
                "Admob HB $adFormat ad bid expiration reached"))
            return
        }

        if (rtbContext == null) {
            invokeAdShowFailed(AdShowError(AdAdapterShowErrors.AD_NOT_READY, "Admob HB $adFormat ad is not ready."))
            return
        }
        // Shown is reported before the SDK show call. The SDK's onAdShowedFullScreenContent later
        // triggers invokeAdShownCallback.
        invokeAdShown()

        ad?.show(activity)
    }


    /**
     * Releases the loaded ad
     */
    override fun cleanupAdapter() {
        // Dropping the reference means an ad from an earlier load cannot be shown again; a new
        // loadAd is needed first.
        ad = null
    }

    /**
     * Collects the gdem signals from this adapter.
     */
    override suspend fun getRtbImpressionExtension(activity: Activity): Map<String, Any?> {
        Timber.internal("admobhb").d("AdmobHB starting gdem_signals request")
        // Suspends until the SDK builds the query info from the activity, the interstitial format
        // and the placement's request agent.
        val queryInfo = AdMobHBBidderToken.getQueryInfo(activity, adFormat, adapterPlacements.requestAgent)

        // The map nests two levels deep, e.g. {"google_admob": {"gdem_signals": queryInfo}}.
        return mapOf("google_admob" to mapOf("gdem_signals" to queryInfo))
    }

    /**
     * Both supertypes define getCreativeApis, so the RtbDataConsumerAdapter version is chosen
     * explicitly.
     */
    override fun getCreativeApis(): CreativeApi = super<RtbDataConsumerAdapter>.getCreativeApis()

    /**
     * Recomputed on every read: it uses the winning bid's parameters when a context exists and the
     * base adapter's values otherwise.
     */
    override val callbackParameters: Map<String, String> get() =
        rtbContext?.winningBidAdParameters() ?: super.callbackParameters

    override val filterContext: AdapterFilterContext get() {
        // Built fresh on each access, so storageCount reflects its current value.
        return adapterFilterContext {
            providerNetworkName = creationContext.common.adNetworkName
            adUnitId = creationContext.common.adUnit.id
            storageCount = this@AdMobHBRendererInterstitialAdapter.storageCount
            ibaAdapter = creationContext.common.isIba
        }
    }

    /**
     * Loads the parameters used in the adapter.
     */
    override val adapterParameters: Map<String, Any?> get() {
        // Exposes the payload's price threshold under the key "kvtT".
        return mapOf(
            "kvtT" to adapterPayload.priceThreshold,
        )
    }

    private fun loadAdCallback() {
        // Takes the price of the first bid in the seat bid, or null if any link is missing. For
        // example, bids priced 1.2 then 0.8 give a score of 1.2.
        score = rtbContext?.seatBid?.bid?.firstOrNull()?.price
        requestContext?.setRevenueDataFromRtbContext(rtbContext)

        // Reported last, so listeners of the loaded event already see the score and revenue data.
        invokeAdLoaded()
    }
}
