/*
 * Wraps a Google Mobile Ads banner as a BannerAdProviderProxy. load stores the caller's callback,
 * builds a request and gets an AdView from AdmobProxy, then starts that view's own load. From then
 * on the nested listener and the paid-event listener push results into the stored callback. show
 * hands the held view to the caller and clean destroys it. setupAdSize must run before load or
 * either size method, because they read the lateinit adSize and would otherwise throw.
 */
package com.elvelin.inventory.navidad.adapters.admob

import android.app.Activity
import android.content.Context
import android.view.View
import com.elvelin.inventory.api.a11.A11BannerAdSize
import com.elvelin.inventory.api.a11.A11ModalAdSize
import com.elvelin.inventory.api.a11.A11MrecSize
import com.elvelin.inventory.api.adapter.AdProviderProxyCallback
import com.elvelin.inventory.api.adapter.BannerAdProviderProxy
import com.elvelin.inventory.api.adapter.InitStatus
import com.elvelin.inventory.api.adapter.errors.AdAdapterShowErrors
import com.elvelin.inventory.api.adapter.errors.AdShowError
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.BannerAdSizes
import com.elvelin.inventory.api.core.LegislationData
import com.elvelin.inventory.api.o7.legislation.AdapterPrivacy
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.GoogleUtils
import com.elvelin.inventory.navidad.adapters.admob.payloads.AdmobPayloadData
import com.elvelin.inventory.navidad.adapters.admob.placements.AdmobLoadData
import com.elvelin.inventory.navidad.adapters.admob.placements.AdmobPlacementData
import com.elvelin.inventory.navidad.core.common.RtbRuntimeConfig
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import java.lang.ref.WeakReference

class AdmobBannerAdapter(
    placements: Map<String, String>,
    payload: Map<String, Any?>,
    private val isIba: Boolean,
    private val appServices: AppServices,
) : BannerAdProviderProxy {

    /**
     * True because load attaches a paid-event listener that forwards each revenue value to the
     * callback.
     */
    override val reportsImpressionLevelRevenue = true

    /**
     * Placements and payload are parsed only when load first reads them; the hybrid flag decides
     * whether an RTB request id is attached.
     */
    private val adapterPlacements by lazy { AdmobPlacementData.makeFrom(placements) }
    private val adapterPayload by lazy { AdmobPayloadData.makeFrom(payload) }
    private val errorMapper by lazy { AdmobErrorMapper() }
    private val admobIbaConfigurator by lazy {
        AdmobIbaConfigurator(
            appServices,
            "google_admob",
        )
    }

    /**
     * One listener instance is reused for every AdView this adapter loads.
     */
    private val showAd by lazy { ShowAd(this) }

    lateinit var adSize: A11ModalAdSize
    private var ad: AdView? = null
    /**
     * Replaced on every load; listeners read it when an event fires, so they report to the most
     * recent caller.
     */
    private var proxy: AdProviderProxyCallback? = null


    override fun setupAdSize(adSize: A11BannerAdSize) {
        this.adSize = adSize
    }

    override suspend fun load(activity: Activity, callback: AdProviderProxyCallback) {
        proxy = callback
        val adRequest = AdmobProxy.getAdRequest(
            context = activity.applicationContext,
            ibaProvider = isIba,
            admobIbaConfigurator = admobIbaConfigurator,
            admobPayloadData = adapterPayload,
            // Only hybrid placements carry the latest RTB request id
            rtbRequestId = if (adapterPlacements.hybrid) RtbRuntimeConfig.getLatestRequestId(AdTypes.BANNER) else null
        )

        AdmobProxy.loadBannerAd(
            AdmobLoadData(
                activity,
                adapterPlacements.placement,
                adRequest
            ),
            GoogleUtils.calculateAdmobBannerSize(activity, appServices, adSize),
            onLoadSuccess = { adView ->
                adView.adListener = showAd
                adView.loadAd(adRequest)
                adView.setOnPaidEventListener { adValue ->
                    proxy?.saveAdditionalParams(
                        GoogleUtils.mapImpressionToEventData(
                            adValue,
                            adView.responseInfo
                        )
                    )
                }
                ad = adView
            },
            onLoadError = {
                proxy?.adLoadFailed(it)
            },
        )
    }

    override fun show(): View? {
        val thisAd = ad
        // With no view (load not yet successful, or clean already ran), the callback gets
        // AD_NOT_READY and the caller gets null.
        if (thisAd == null) {
            proxy?.adShowFailed(
                AdShowError(
                    errorCode = AdAdapterShowErrors.AD_NOT_READY,
                    errorMessage = "Admob banner ad not ready to show"
                )
            )
            return null
        }

        proxy?.adShown()
        return thisAd
    }

    /**
     * Both adaptive kinds and MREC fill their parent; only Standard keeps the NORMAL size.
     */
    override fun getBannerSize(activity: Activity): BannerAdSizes = when (adSize) {
        is A11BannerAdSize.AnchoredAdaptive -> BannerAdSizes.FIT_PARENT
        is A11BannerAdSize.InlineAdaptive -> BannerAdSizes.FIT_PARENT
        A11BannerAdSize.Standard -> BannerAdSizes.NORMAL
        A11MrecSize -> BannerAdSizes.FIT_PARENT
    }

    override fun getBannerMaxSize(activity: Activity): BannerAdSizes? {
        return GoogleUtils.getBannerMaxAdSize(activity, appServices, adSize)
    }

    override fun init(
        context: Context,
        data: LegislationData,
        onResolution: (status: InitStatus) -> Unit,
        onPrivacy: (AdapterPrivacy) -> Unit,
    ) {
        // Reports Initialized at once; the legislation data is not read and onPrivacy is never
        // called.
        onResolution(InitStatus.Initialized)
    }

    /**
     * After this, show reports AD_NOT_READY until a later load stores a new view.
     */
    override fun clean() {
        ad?.destroy()
        ad = null
    }

    private class ShowAd(adapter: AdmobBannerAdapter) : AdListener() {

        /**
         * Held weakly so the AdView's listener does not keep the adapter alive; once the adapter
         * is collected, events are dropped.
         */
        private val ref = WeakReference(adapter)

        override fun onAdFailedToLoad(error: LoadAdError) {
            ref.get()?.let {
                // The SDK's numeric code is turned into a string here, and the mapper parses it
                // back.
                it.proxy?.adLoadFailed(it.errorMapper.mapError(error.code.toString(), error))
            }
        }

        override fun onAdImpression() {
            ref.get()?.proxy?.adImpression()
        }

        override fun onAdClicked() {
            ref.get()?.proxy?.adClicked()
        }

        override fun onAdOpened() = Unit

        override fun onAdClosed() = Unit

        override fun onAdLoaded() {
            ref.get()?.proxy?.adLoaded()
        }
    }
}
