/*
 * Adapts a Google AdMob app-open ad to the SplashAdProviderProxy contract. Init reports success at
 * once. Load parses placement and payload data, builds an ad request, and on success wires revenue
 * reporting and a ShowAd callback before storing the ad. Events go back through the callback saved
 * by load, which ShowAd reaches through a weak reference. Show works only after a successful load;
 * otherwise it reports AD_NOT_READY.
 */
package com.elvelin.inventory.navidad.adapters.admob

import android.app.Activity
import android.content.Context

import com.elvelin.inventory.api.adapter.AdProviderProxyCallback
import com.elvelin.inventory.api.adapter.InitStatus
import com.elvelin.inventory.api.adapter.SplashAdProviderProxy
import com.elvelin.inventory.api.adapter.errors.AdAdapterShowErrors
import com.elvelin.inventory.api.adapter.errors.AdShowError
import com.elvelin.inventory.api.core.LegislationData
import com.elvelin.inventory.api.o7.legislation.AdapterPrivacy
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.GoogleUtils
import com.elvelin.inventory.navidad.adapters.admob.payloads.AdmobPayloadData
import com.elvelin.inventory.navidad.adapters.admob.placements.AdmobLoadData
import com.elvelin.inventory.navidad.adapters.admob.placements.AdmobPlacementData
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.appopen.AppOpenAd

import java.lang.ref.WeakReference

class AdmobSplashAdapter(
    placements: Map<String, String>,
    payload: Map<String, Any?>,
    private val isIba: Boolean,
    private val appServices: AppServices
) : SplashAdProviderProxy {

    /**
     * Parsed on first use, which is the first load; later loads reuse the parsed values.
     */
    private val adapterPlacements by lazy { AdmobPlacementData.makeFrom(placements) }
    private val adapterPayload by lazy { AdmobPayloadData.makeFrom(payload) }
    private val errorMapper by lazy { AdmobErrorMapper() }

    private val admobIbaConfigurator by lazy {
        AdmobIbaConfigurator(appServices, "google_admob")
    }

    /**
     * Set by each load; until then every report is skipped because each call goes through a
     * null-safe proxy.
     */
    private var proxy: AdProviderProxyCallback? = null

    /**
     * Null until a load succeeds; a later successful load replaces it.
     */
    private var ad: AppOpenAd? = null

    // ── Callbacks ──────────────────────────────────────────────
    // Holds the adapter weakly; an impression is reported only once per ad.
    class ShowAd(adapter: AdmobSplashAdapter) : FullScreenContentCallback() {
        /**
         * Shared by both impression callbacks, so whichever fires first reports the impression.
         */
        private var impressionRecorded = false
        private val ref = WeakReference(adapter)

        override fun onAdShowedFullScreenContent() {
            if (!impressionRecorded) {
                ref.get()?.proxy?.adImpression()
                impressionRecorded = true
            }
        }

        override fun onAdImpression() {
            if (!impressionRecorded) {
                ref.get()?.proxy?.adImpression()
                impressionRecorded = true
            }
        }

        override fun onAdClicked() {
            ref.get()?.proxy?.adClicked()
        }

        override fun onAdDismissedFullScreenContent() {
            ref.get()?.proxy?.adClosed()
        }

        override fun onAdFailedToShowFullScreenContent(error: AdError) {
            // If the adapter has been garbage-collected, the failure is dropped because there is
            // no proxy to report it to.
            val adapter = ref.get() ?: return
            adapter.proxy?.adShowFailed(adapter.errorMapper.mapShowError(error.code, error.message))
        }
    }

    /**
     * A new instance for each loaded ad, so each ad reports its own impression once.
     */
    private val showAd
        get() = ShowAd(this)

    override val reportsImpressionLevelRevenue: Boolean = true

    override fun init(
        context: Context,
        data: LegislationData,
        onResolution: (InitStatus) -> Unit,
        onPrivacy: (AdapterPrivacy) -> Unit
    ) {
        // Reports its status synchronously and never calls the privacy callback.
        onResolution(InitStatus.Initialized)
    }

    override suspend fun load(activity: Activity, callback: AdProviderProxyCallback) {
        this.proxy = callback

        val placement = adapterPlacements.placement
        // Builds a fresh ad request on each load from the IBA flag, its configurator and the
        // parsed payload.
        val data= AdmobLoadData(activity, placement,AdmobProxy.getAdRequest(activity.applicationContext,isIba, admobIbaConfigurator, adapterPayload))

        // The ad is fully wired before adLoaded fires, so a show triggered from that callback
        // finds it ready.
        AdmobProxy.loadAppOpenAd(data, onLoadSuccess = {
            it.setOnPaidEventListener { adValue -> proxy?.saveAdditionalParams(GoogleUtils.mapImpressionToEventData(adValue, it.responseInfo)) }

            it.fullScreenContentCallback = showAd
            ad = it
            proxy?.adLoaded()
        }, onLoadError = {
            proxy?.adLoadFailed(it)
        })
    }

    override fun show(activity: Activity) {
        // show returns Unit, so the elvis branch runs only when no ad is loaded; it reports
        // AD_NOT_READY and returns before adShown.
        ad?.show(activity) ?: run {
            proxy?.adShowFailed(
                AdShowError(
                    AdAdapterShowErrors.AD_NOT_READY,
                    "Admob splash ad not ready to show"
                )
            )
            return
        }
        proxy?.adShown()
    }

    override fun clean() {
    }
}
