/*
 * Wraps an AdMob InterstitialAd behind the full-page proxy interface. init reports success at
 * once. load must run before show: it stores the callback, builds the request through AdmobProxy
 * with AdmobIbaConfigurator applying the privacy tags, and keeps the loaded ad. It also attaches
 * the paid-event listener and the full-screen callback. show displays the stored ad, or reports
 * that it is not ready. ShowAd forwards the SDK's full-screen events to the current callback.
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
import com.google.android.gms.ads.interstitial.InterstitialAd

import java.lang.ref.WeakReference

internal class AdmobInterstitialAdapter(
  placements: Map<String, String>,
  payload: Map<String, Any?>,
  private val isIba: Boolean,
  private val appServices: AppServices
) : FullpageAdProviderProxy {
  /**
   * Set only by a successful load.
   */
  private var ad: InterstitialAd? = null
  /**
   * Replaced on every load, so all later events go to the latest callback.
   */
  private var proxyCallback: AdProviderProxyCallback? = null
  override val reportsImpressionLevelRevenue: Boolean
    get() = true
  /**
   * The placements and payload maps are parsed lazily, on first use during load.
   */
  private val adapterPlacements by lazy { AdmobPlacementData.makeFrom(placements) }
  private val adapterPayload by lazy { AdmobPayloadData.makeFrom(payload) }
  private val errorMapper by lazy { AdmobErrorMapper() }
  /**
   * The network key selects which vendor info and user data the configurator reads.
   */
  private val admobIbaConfigurator by lazy { AdmobIbaConfigurator(appServices, "google_admob") }
  /**
   * One ShowAd is created per adapter and reused for every loaded ad.
   */
  private val showAd: ShowAd by lazy { ShowAd(this) }

  override fun init(
    context: Context,
    data: LegislationData,
    onResolution: (InitStatus) -> Unit,
    onPrivacy: (AdapterPrivacy) -> Unit
  ) {
    onResolution.invoke(InitStatus.Initialized)
  }

  @Suppress("LongMethod")
  override suspend fun load(
    activity: Activity,
    callback: AdProviderProxyCallback
  ) {
    proxyCallback = callback

    val placement = adapterPlacements.placement

    val request = AdmobProxy
    .getAdRequest(
      activity.applicationContext,
      isIba,
      admobIbaConfigurator,
      adapterPayload,
      // the latest request id is passed only for hybrid placements
      if (adapterPlacements.hybrid) {
        // Only hybrid placements carry the latest interstitial request id.
        RtbRuntimeConfig.getLatestRequestId(AdTypes.INTERSTITIAL)
      } else {
        null
      }
    )

    AdmobProxy.loadInterstitialAd(
      AdmobLoadData(activity, placement, request),
      {
        it.setFullScreenContentCallback(showAd)
        // Each paid event is turned into event data and saved on the callback, which backs
        // reportsImpressionLevelRevenue.
        it.setOnPaidEventListener { impressionData ->
          proxyCallback?.saveAdditionalParams(
            GoogleUtils.mapImpressionToEventData(impressionData, it.responseInfo)
          )
        }
        ad = it
        proxyCallback?.adLoaded()
      },
      {
        proxyCallback?.adLoadFailed(it)
      }
    )
  }

  override fun show(activity: Activity) {
    // If no ad has loaded, the Elvis branch reports AD_NOT_READY. Otherwise adShown is reported
    // right after the show call, before the SDK's own impression event.
    ad?.let {
      it.setImmersiveMode(true)
      it.show(activity)
      proxyCallback?.adShown()
    } ?: proxyCallback?.adShowFailed(
      AdShowError(
        AdAdapterShowErrors.AD_NOT_READY,
        "Admob interstitial not ready to show"
      )
    )
  }

  override fun clean() {
  }

  class ShowAd(
    adapter: AdmobInterstitialAdapter
  ) : FullScreenContentCallback() {
    /**
     * The weak reference keeps the ad's callback from holding the adapter alive. Events that
     * arrive after the adapter is collected are dropped.
     */
    private val ref: WeakReference<AdmobInterstitialAdapter> = WeakReference(adapter)

    override fun onAdImpression() {
      ref.get()?.proxyCallback?.adImpression()
    }

    override fun onAdClicked() {
      ref.get()?.proxyCallback?.adClicked()
    }

    override fun onAdDismissedFullScreenContent() {
      ref.get()?.proxyCallback?.adClosed()
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
      ref.get()?.let {
        // The SDK's error code and message go through the error mapper before reaching the
        // callback.
        it.proxyCallback?.adShowFailed(it.errorMapper.mapShowError(adError.code, adError.message))
      }
    }
  }
}
