/*
 * Shows a header-bidding banner by loading the winning RTB bid's ad string into an AdMob AdView,
 * and supplies the signals sent with the bid request. getRtbImpressionExtension contributes a
 * query-info token and the banner size. loadAd then expects rtbContext to hold a creative, builds
 * the view, and stores it in ad. The ShowAd listener forwards SDK events to the base adapter's
 * callbacks. getAdView hands out that view, and cleanupAdapter destroys it and clears the field.
 */
package com.elvelin.inventory.navidad.adapters.admobhb

import android.app.Activity
import android.view.View
import com.elvelin.felis.base.logger.internal
import com.elvelin.inventory.api.a11.A11BannerAdSize
import com.elvelin.inventory.api.adapter.errors.AdAdapterLoadErrors
import com.elvelin.inventory.api.adapter.errors.AdAdapterShowErrors
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.api.adapter.errors.AdShowError
import com.elvelin.inventory.api.core.BannerAdSizes
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.GoogleUtils
import com.elvelin.inventory.navidad.adapters.admob.AdmobErrorMapper
import com.elvelin.inventory.navidad.adapters.admob.AdmobIbaConfigurator
import com.elvelin.inventory.navidad.adapters.admob.payloads.AdmobPayloadData
import com.elvelin.inventory.navidad.adapters.admob.placements.AdmobPlacementData
import com.elvelin.inventory.navidad.adapters.rtb.RtbDataConsumerAdapter
import com.elvelin.inventory.navidad.adapters.rtb.creative.ImpressionTracking
import com.elvelin.inventory.navidad.ads.banners.BannerBaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.adapters.filters.context.AdapterFilterContext
import com.elvelin.inventory.navidad.core.adapters.filters.context.adapterFilterContext
import com.elvelin.inventory.navidad.core.selection.getValidRtbContext
import com.google.android.gms.ads.AdFormat
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import java.lang.ref.WeakReference
import timber.log.Timber

/**
 * Renderer de Admob HB para banners.
 *
 * Soporta solo HB.
 */
internal class AdMobHBRendererBannerAdapter(
    creationContext: AdapterCreationContext.Banner,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
    private val impressionTracking: ImpressionTracking?
) : BannerBaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher),
    RtbDataConsumerAdapter {
    /**
     * This size drives both the size class reported to the base adapter and the pixel size
     * computed for the AdView and for the bid signals.
     */
    private val a11AdSize = creationContext.adSize
    private val adFormat = AdFormat.BANNER
    private val adapterPlacements: AdmobPlacementData by lazy {
        AdmobPlacementData.makeFrom(creationContext.common.placements)
    }
    private val adapterPayload: AdmobPayloadData by lazy {
        AdmobPayloadData.makeFrom(creationContext.common.payload)
    }
    /**
     * The value is resolved once, on first access. If requestContext is null at that moment,
     * rtbContext stays null for the adapter's lifetime, and loadAd then reports NO_FILL.
     */
    private val rtbContext by lazy {
        requestContext?.getValidRtbContext(this)
    }
    private val errorMapper by lazy { AdmobErrorMapper() }
    /**
     * The network key here matches the top-level key that getRtbImpressionExtension uses for its
     * signal map.
     */
    private val ibaConfigurator by lazy { AdmobIbaConfigurator(appServices, "google_admob") }
    /**
     * Null until loadAd runs, and null again after cleanupAdapter.
     */
    private var ad: AdView? = null
    /**
     * A single listener instance is created lazily and reused for every AdView this adapter
     * builds.
     */
    private val showAd: ShowAd by lazy {
        ShowAd(WeakReference(this))
    }

    /**
     * Holding the adapter through a WeakReference keeps the SDK listener from keeping the adapter
     * alive. Each callback does nothing once the adapter has been collected.
     */
    private class ShowAd(val adapter: WeakReference<AdMobHBRendererBannerAdapter>) : AdListener() {
        override fun onAdClicked() {
            adapter.get()?.invokeAdClicked()
        }

        override fun onAdClosed() {
        }

        /**
         * The SDK's numeric error code is passed as a string together with the full error, so the
         * mapper can translate it into this library's load error.
         */
        override fun onAdFailedToLoad(error: LoadAdError) {
            adapter.get()?.let {
                it.invokeAdLoadFailed(
                    it.errorMapper.mapError(
                        error.code.toString(),
                        error
                    )
                )
            }
        }

        /**
         * One impression fires, in order, the shown callback, the revenue callback and, when a
         * tracker exists, the RTB impression trackers for the winning bid.
         */
        override fun onAdImpression() {
            adapter.get()?.let {
                it.invokeAdShownCallback()
                it.invokeAdRevenue()
                it.impressionTracking?.triggerImpressions(it.rtbContext)
            }
        }

        /**
         * Load success goes through loadAdCallback, so score and revenue data are set before
         * listeners learn of the load.
         */
        override fun onAdLoaded() {
            adapter.get()?.loadAdCallback()
        }

        override fun onAdOpened() {
        }

    }

    /**
     * Configure Admob privacy settings for header bidding.
     */
    override fun configureHeaderBiddingPrivacy(activity: Activity) {
        AdmobHBPrivacy.setPrivacy(
            ibaConfigurator,
            adapterPayload,
            activity,
            creationContext.common.isIba
        )
    }

    /**
     * Obtain the Admob ad size.
     */
    override fun getBannerAdSize(activity: Activity): BannerAdSizes {
        // Both adaptive variants fill the parent, and Standard uses the fixed size. Because the
        // when is an expression, every A11BannerAdSize case must have a branch here.
        return when (a11AdSize) {
            is A11BannerAdSize.AnchoredAdaptive -> BannerAdSizes.FIT_PARENT
            is A11BannerAdSize.InlineAdaptive -> BannerAdSizes.FIT_PARENT
            A11BannerAdSize.Standard -> BannerAdSizes.NORMAL
        }
    }

    /**
     * Obtain the Admob ad size.
     */
    override fun getBannerMaxAdSize(activity: Activity): BannerAdSizes {
        return GoogleUtils.getBannerMaxAdSize(activity, appServices, a11AdSize)
    }

    /**
     * Load Admob ad.
     */
    override fun loadAd(activity: Activity) {
        // Without a winning creative, the request fails with NO_FILL and the SDK is never called.
        val validCreative = rtbContext?.creative

        if (validCreative == null) {
            invokeAdLoadFailed(
                AdRequestError(
                    AdAdapterLoadErrors.NO_FILL,
                    "Admob $adFormat returned no fill"
                )
            )
            return
        }

        // The request carries the bid's ad string, so the SDK renders that bid rather than running
        // its own auction for the unit.
        val request = AdRequest
            .Builder()
            .setAdString(validCreative)
            .build()

        val ad = AdView(activity)
        ad.adListener = showAd
        ad.adUnitId = adapterPlacements.placement
        // The size is computed the same way as in getRtbImpressionExtension, so the rendered
        // banner matches the size sent in the bid signals.
        ad.adSize = GoogleUtils.calculateAdmobBannerSize(
            activity,
            appServices,
            a11AdSize
        )
        ad.loadAd(request)
        this.ad = ad
    }

    /**
     * Load callback.
     */
    private fun loadAdCallback() {
        val bestRtb = rtbContext

        // Score is the price of the first bid; any missing level gives null, which becomes the
        // score as is.
        this.score = bestRtb
            ?.seatBid
            ?.bid
            ?.firstOrNull()
            ?.price
        // Revenue data comes from the same bid context as the score and is set before
        // invokeAdLoaded.
        requestContext?.setRevenueDataFromRtbContext(bestRtb)

        invokeAdLoaded()
    }

    /**
     * Retrieve the ad view.
     */
    override fun getAdView(): View? {
        val ad = ad

        // Calling this before loadAd or after cleanupAdapter reports AD_NOT_READY and returns
        // null. Otherwise each call reports the ad as shown.
        if (ad == null) {
            invokeAdShowFailed(
                AdShowError(
                    AdAdapterShowErrors.AD_NOT_READY,
                    "Admob failed to show $adFormat ad. View was empty."
                )
            )
            return null
        }

        invokeAdShown()

        return ad
    }

    override fun cleanupAdapter() {
        // The view is destroyed and dropped; a later getAdView reports AD_NOT_READY.
        ad?.destroy()
        ad = null
    }

    /**
     * @see RtbDataConsumerAdapter.getRtbImpressionExtension
     */
    override suspend fun getRtbImpressionExtension(activity: Activity): Map<String, Any?> {
        val size = GoogleUtils.calculateAdmobBannerSize(
            activity,
            appServices,
            a11AdSize
        )

        Timber.internal("admobhb").d("AdmobHB starting gdem_signals request")

        // If signal generation fails, the token is null, and the map still carries the
        // gdem_signals key with a null value.
        val token = AdMobHBBidderToken.getQueryInfo(
            activity,
            adFormat,
            adapterPlacements.requestAgent,
            size
        )

        return mapOf(
            "google_admob" to mapOf(
                "gdem_signals" to token,
                "banner_w" to size.width,
                "banner_h" to size.height
            )
        )
    }

    override val callbackParameters: Map<String, String> get() {
        // Falls back to the base parameters when there is no RTB context or the winning bid yields
        // none.
        return rtbContext?.winningBidAdParameters() ?: super.callbackParameters
    }

    /**
     * Obtain the filter context for the network.
     */
    override val filterContext: AdapterFilterContext get() {
        // The builder runs on each read. storageCount needs the qualified this so that it reads
        // the adapter's count rather than the builder's own property.
        return adapterFilterContext {
            providerNetworkName = creationContext.common.adNetworkName
            adUnitId = creationContext.common.adUnit.id
            storageCount = this@AdMobHBRendererBannerAdapter.storageCount
            ibaAdapter = creationContext.common.isIba
        }
    }

    /**
     * Exposes the payload's price threshold under the kvtT key.
     */
    override val adapterParameters: Map<String, Any>
        get() = mapOf(
            "kvtT" to adapterPayload.priceThreshold
        )
}
