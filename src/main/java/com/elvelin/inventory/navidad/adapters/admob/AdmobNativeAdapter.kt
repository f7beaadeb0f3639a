/*
 * Adapts a Google Mobile Ads native ad to the NativeAdProviderProxy contract. load stores the
 * caller's callback, builds a request through AdmobProxy and keeps the loaded ad. show then fills
 * the caller's placeholder views from that ad. Later SDK events come back through the stored
 * callback: paid events become saved params, and the ShowAd listener forwards impressions, clicks
 * and load failures. load must run before show, or show reports that the ad is not ready.
 */
package com.elvelin.inventory.navidad.adapters.admob

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.elvelin.inventory.api.adapter.AdProviderProxyCallback
import com.elvelin.inventory.api.adapter.InitStatus
import com.elvelin.inventory.api.adapter.NativeAdPlaceholderViews
import com.elvelin.inventory.api.adapter.NativeAdProviderProxy
import com.elvelin.inventory.api.adapter.errors.AdAdapterShowErrors
import com.elvelin.inventory.api.adapter.errors.AdShowError
import com.elvelin.inventory.api.core.LegislationData
import com.elvelin.inventory.api.o7.legislation.AdapterPrivacy
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.GoogleUtils
import com.elvelin.inventory.navidad.adapters.admob.payloads.AdmobPayloadData
import com.elvelin.inventory.navidad.adapters.admob.placements.AdmobLoadData
import com.elvelin.inventory.navidad.adapters.admob.placements.AdmobPlacementData
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd

import java.lang.ref.WeakReference

class AdmobNativeAdapter(
    placements: Map<String, String>,
    payload: Map<String, Any?>,
    private val isIba: Boolean,
    private val appServices: AppServices
) : NativeAdProviderProxy {

    /**
     * True because load attaches a paid-event listener that passes revenue for each impression to
     * saveAdditionalParams.
     */
    override val reportsImpressionLevelRevenue: Boolean = true

    private var ad: NativeAd? = null
    private val adapterPlacements by lazy { AdmobPlacementData.makeFrom(placements) }
    private val adapterPayload by lazy { AdmobPayloadData.makeFrom(payload) }
    private val errorMapper by lazy { AdmobErrorMapper() }
    private val admobIbaConfigurator by lazy { AdmobIbaConfigurator(appServices, "google_admob") }
    private val showAd by lazy { ShowAd(this) }

    /**
     * Set by load and read by every later callback. It stays null until load runs, so the safe
     * calls drop any event that comes earlier.
     */
    private var proxy: AdProviderProxyCallback? = null

    override suspend fun load(activity: Activity, callback: AdProviderProxyCallback) {
        proxy = callback
        val placement = adapterPlacements.placement
        val request = AdmobProxy.getAdRequest(
            activity.applicationContext,
            isIba,
            admobIbaConfigurator,
            adapterPayload
        )
        // The loaded ad is stored before adLoaded is sent, so a show triggered from that callback
        // finds it. Paid events carry the ad value together with the ad's responseInfo, which
        // GoogleUtils maps into event data.
        AdmobProxy.loadNativeAd(
            AdmobLoadData(activity, placement, request),
            onLoadSuccess = { loadedAd ->
                loadedAd.setOnPaidEventListener { adValue ->
                    proxy?.saveAdditionalParams(GoogleUtils.mapImpressionToEventData(adValue, loadedAd.responseInfo))
                }
                ad = loadedAd
                proxy?.adLoaded()
            },
            onLoadError = { error ->
                proxy?.adLoadFailed(error)
            },
            listener = showAd
        )
    }

    override fun show(activity: Activity, placeholderViews: NativeAdPlaceholderViews) {
        val nativeAd = ad
        if (nativeAd == null) {
            proxy?.adShowFailed(AdShowError(AdAdapterShowErrors.OTHER, "Admob native not ready to show"))
        } else {
            // The placeholders must be these exact widget types; any other type makes the cast
            // throw before anything is shown.
            val iconView = placeholderViews.iconView as ImageView
            val mediaView = placeholderViews.mediaView as LinearLayout
            val titleView = placeholderViews.titleView as TextView
            val ctaView = placeholderViews.ctaView as Button
            val descriptionView = placeholderViews.descriptionView as TextView

            // The icon is optional: when it is missing, the icon view is left as it was.
            nativeAd.icon?.drawable?.let { drawable ->
                iconView.setImageDrawable(drawable)
            }

            // The headline and the call to action are both required. If either is null, show
            // reports a failure and returns before showNativeAd, so adShown is not sent. Views
            // filled earlier, such as the icon and title, keep their new content.
            nativeAd.headline?.let { headline ->
                titleView.text = headline
            } ?: run {
                proxy?.adShowFailed(AdShowError(AdAdapterShowErrors.AD_INCOMPLETE, "Admob unifiedNativeAd headline empty, returning false"))
                return
            }

            nativeAd.callToAction?.let { callToAction ->
                ctaView.text = callToAction
            } ?: run {
                proxy?.adShowFailed(AdShowError(AdAdapterShowErrors.OTHER, "Admob unifiedNativeAd callToAction empty, returning false"))
                return
            }

            // The body is optional: a null body clears the text and hides the view, and any text
            // makes the view visible again.
            descriptionView.text = nativeAd.body
            if (nativeAd.body == null) {
                descriptionView.visibility = View.GONE
            } else {
                descriptionView.visibility = View.VISIBLE
            }

            // adShown is sent as soon as the views are handed to AdmobProxy. The real impression
            // arrives later through ShowAd.onAdImpression.
            AdmobProxy.showNativeAd(activity, nativeAd, mediaView, iconView, titleView, ctaView)
            proxy?.adShown()
        }
    }

    /**
     * Destroys the loaded ad, then tells the caller that the ad closed.
     */
    override fun closeAd() {
        ad?.destroy()
        proxy?.adClosed()
    }


    /**
     * Does no setup of its own: it reports Initialized at once and never calls onPrivacy.
     */
    override fun init(
        context: Context,
        data: LegislationData,
        onResolution: (InitStatus) -> Unit,
        onPrivacy: (AdapterPrivacy) -> Unit
    ) {
        onResolution(InitStatus.Initialized)
    }


    /**
     * Releases the native ad without notifying the callback, unlike closeAd.
     */
    override fun clean() {
        ad?.destroy()
    }


    /**
     * Each event looks the adapter up through ref and forwards to whatever proxy that adapter
     * holds at that moment.
     */
    class ShowAd(val adapter: AdmobNativeAdapter) : AdListener() {
        val ref = WeakReference(adapter)

        override fun onAdImpression() {
            ref.get()?.apply {
                proxy?.adImpression()
            }
        }

        override fun onAdClicked() {
            ref.get()?.apply {
                proxy?.adClicked()
            }
        }

        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            ref.get()?.apply {
                // Load failures that reach this listener are mapped by errorMapper, with the
                // numeric code passed as a string. This path is separate from onLoadError in load.
                proxy?.adLoadFailed(errorMapper.mapError(loadAdError.code.toString(), loadAdError))
            }
        }
    }
}
