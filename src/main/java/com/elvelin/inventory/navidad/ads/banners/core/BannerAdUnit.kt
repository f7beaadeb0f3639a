/*
 * Implements the public BannerAd API on top of two controllers. The selector controller loads, and
 * BannerAdDisplayController shows into one A11ModalHostView, made at construction and exposed as
 * adView. Load and show both hand the activity to the selector first. Load also passes the custom
 * parameters and a selector context built from the current size, then starts selection on the app
 * scope. Outcomes return through loadCallback and showCallback, which emit telemetry, log and post
 * listener calls. Best-loaded-ad tracking is left to BestLoadedAdRelay.
 */
package com.elvelin.inventory.navidad.ads.banners.core

import android.app.Activity
import android.content.Context
import android.view.View
import com.elvelin.felis.base.logger.client
import com.elvelin.inventory.api.AdCallbackParams
import com.elvelin.inventory.api.O7AdsLoadCallback
import com.elvelin.inventory.api.O7AdsShowCallback
import com.elvelin.inventory.api.a11.A11BannerAdSize
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.navidad.a11.adapters.banner.view.A11ModalHostView
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.LifecycleTelemetryService
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.apiLifecycleEvent
import com.elvelin.inventory.navidad.ads.banners.BannerAdDisplayController
import com.elvelin.inventory.navidad.ads.util.BestLoadedAdRelay
import com.elvelin.inventory.navidad.ads.util.toApiLoadFailReason
import com.elvelin.inventory.navidad.ads.util.toApiShowFailReason
import com.elvelin.inventory.navidad.ads.util.toLoadError
import com.elvelin.inventory.navidad.ads.util.toShowError
import com.elvelin.inventory.navidad.core.selection.AdSelectorControllerImpl
import com.elvelin.inventory.navidad.core.selection.context.BannerSelectorControllerContext
import com.elvelin.inventory.navidad.core.yieldoptimizer.getFloorPrice
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.BannerAd
import com.elvelin.sirius.api.BannerAdListener
import com.elvelin.sirius.api.BannerAdSize
import com.elvelin.sirius.api.BannerAnchor
import com.elvelin.sirius.api.BestLoadedAdListener
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Banner ad unit, after the pattern of the MREC unit: it passes load and show to the selector and
 * display controllers, records API telemetry, and relays results to the listener on the main
 * thread. A load asks for ads of the [adSize] set then; a show places the ad at the [anchor].
 */
internal class BannerAdUnit(
    val adUnit: AdUnits,
    private val selectorController: AdSelectorControllerImpl,
    private val displayController: BannerAdDisplayController,
    appContext: Context,
    private val appScope: CoroutineScope,
    private val mainDispatcher: CoroutineDispatcher,
    private val lifecycleTelemetry: LifecycleTelemetryService,
) : BannerAd {

    /**
     * Read at each load: it is copied into the selector and searched for an external floor price.
     */
    override var customParameters: Map<String, Any>? = null

    override var listener: BannerAdListener? = null

    /**
     * The relay shares the app scope, the main dispatcher and the selector. The property below
     * only forwards to it.
     */
    private val bestLoadedAdRelay = BestLoadedAdRelay(appScope, mainDispatcher, selectorController, ::log)
    override var bestLoadedAdListener: BestLoadedAdListener?
        get() = bestLoadedAdRelay.listener
        set(value) {
            bestLoadedAdRelay.listener = value
        }
    override val bestLoadedAd: AdInfo?
        get() = bestLoadedAdRelay.current

    /**
     * One host view lives as long as the unit, and every shown banner is placed inside it.
     */
    private val hostView = A11ModalHostView(appContext)
    override val adView: View = hostView

    /**
     * Setting the size resizes the host at once. A load already made keeps the size it asked for.
     */
    override var adSize: BannerAdSize = BannerAdSize.Standard
        set(value) {
            field = value
            hostView.applyAdSize(value.toA11BannerAdSize())
        }

    /**
     * Read only at show, so a change takes effect at the next show.
     */
    override var anchor: BannerAnchor = BannerAnchor.BOTTOM

    init {
        // The setter does not run for the initial value, so the host gets its Standard size here.
        hostView.applyAdSize(adSize.toA11BannerAdSize())
        // The selector hears of show outcomes through the display controller from the first show
        // on.
        displayController.setAdShowLifecycleListener(selectorController)
    }

    override fun load(activity: Activity) {
        // A floor price in the custom parameters, when present, goes to telemetry as a double.
        emit("api-ad-load", externalFloorPrice = customParameters.getFloorPrice()?.toDouble())
        log("load() $adSize")
        selectorController.setActivity(activity)
        selectorController.setCustomParameters(customParameters?.toMap())
        // The selector context is built from the size as it is at this moment.
        selectorController.selectorControllerContext = BannerSelectorControllerContext(adSize.toA11BannerAdSize())
        appScope.launch {
            // load returns without waiting for selection; the outcome arrives on loadCallback.
            selectorController.startSelectionWhenAppInStartedState(activity, loadCallback)
        }
    }

    override fun show(activity: Activity) {
        log("show() $anchor")
        selectorController.setActivity(activity)
        // showCallback receives the display controller's outcomes for this show.
        displayController.show(activity, hostView, anchor, showCallback)
    }

    override fun notifyLossToExternal(price: Double?) {
        log("notifyLossToExternal(price=$price)")
        // finite is null for a null, infinite or NaN price. For example, NaN sends no
        // externalPrice to telemetry and BigDecimal.ZERO to the selector, while null sends null to
        // both.
        val finite = price?.takeIf { !it.isInfinite() && !it.isNaN() }
        // Telemetry gets only a finite price above zero; zero and negative prices are left out of
        // it.
        emit("api-external-loss", externalPrice = finite?.takeIf { it > 0 })
        // Non-finite prices are passed on as zero.
        selectorController.notifyLossToExternal(price?.let { finite?.let(BigDecimal::valueOf) ?: BigDecimal.ZERO })
    }

    /** The app gave new safe-area insets: the shown banner moves clear of them. */
    fun onSafeAreaChanged() {
        // Placing touches views, so it is posted to the main dispatcher.
        appScope.launch(mainDispatcher) { displayController.place() }
    }

    private val loadCallback = object : O7AdsLoadCallback {
        override fun onAdLoaded(adInfo: AdInfo, params: AdCallbackParams) {
            // Only successful loads put the ad info into telemetry.
            emit("api-ad-loaded", adInfo, params, includeAdInfo = true)
            log("onBannerAdLoaded $adInfo")
            notifyListener { onBannerAdLoaded(adInfo) }
        }

        override fun onAdLoadFailed(error: SiriusError) {
            // The telemetry fail reason and the listener's error are mapped separately from the
            // same SiriusError.
            emit("api-ad-load-failed", failReason = error.toApiLoadFailReason())
            val loadError = error.toLoadError()
            log("onBannerAdLoadFailed $loadError")
            notifyListener { onBannerAdLoadFailed(loadError) }
        }
    }

    // Will-show, dismissed and offline clicks are only logged; the listener isn't told.
    private val showCallback = object : O7AdsShowCallback {
        override fun onAdWillShow(adInfo: AdInfo) = log("onAdWillShow $adInfo")

        override fun onAdShown(adInfo: AdInfo, params: AdCallbackParams) {
            emit("api-ad-shown-callback", adInfo, params, includeAdInfo = true)
            log("onBannerAdShown $adInfo")
            notifyListener { onBannerAdShown(adInfo) }
        }

        override fun onAdShowFailed(adInfo: AdInfo?, error: SiriusError, params: AdCallbackParams) {
            // adInfo may be null here. It is passed on unchanged to both telemetry and the
            // listener.
            emit("api-ad-show-failed", adInfo, params, includeAdInfo = true, failReason = error.toApiShowFailReason())
            val showError = error.toShowError()
            log("onBannerAdShowFailed adInfo=$adInfo error=$showError")
            notifyListener { onBannerAdShowFailed(adInfo, showError) }
        }

        override fun onAdDismissed(adInfo: AdInfo, params: AdCallbackParams) = log("onAdDismissed $adInfo")

        override fun onAdClicked(adInfo: AdInfo, params: AdCallbackParams) {
            // Unlike the other shown-side events, click telemetry leaves the ad info out.
            emit("api-ad-clicked", adInfo, params)
            log("onBannerAdClicked $adInfo")
            notifyListener { onBannerAdClicked(adInfo) }
        }

        override fun onOfflineAdClicked(adUnits: AdUnits) = log("onOfflineAdClicked")

        // Without an impression value the revenue event is dropped.
        override fun onAdRevenue(adInfo: AdInfo, params: AdCallbackParams) {
            if (adInfo.adImpressionValue == null) return log("onBannerAdRevenue adImpressionValue is null!")
            emit("api-ad-revenue", adInfo, params, includeAdInfo = true)
            log("onBannerAdRevenue $adInfo")
            notifyListener { onBannerAdRevenue(adInfo) }
        }
    }

    /**
     * Builds every API lifecycle event of this unit. Selection and cacher ids come from params
     * when given, and are null otherwise.
     */
    private fun emit(
        eventId: String,
        adInfo: AdInfo? = null,
        params: AdCallbackParams? = null,
        includeAdInfo: Boolean = false,
        failReason: String? = null,
        externalFloorPrice: Double? = null,
        externalPrice: Double? = null,
    ) = lifecycleTelemetry.emit(
        apiLifecycleEvent(eventId, adUnit, adInfo, failReason, includeAdInfo, params?.selectionId, params?.cacherId, externalFloorPrice, externalPrice),
    )

    /** The listener is read when the posted block runs; with none the event is dropped. */
    private fun notifyListener(notify: BannerAdListener.() -> Unit) {
        appScope.launch(mainDispatcher) { listener?.notify() }
    }

    private fun log(message: String) {
        Timber.client("api").d("[BannerApi] $adUnit $message")
    }

    /**
     * Maps the public size to the internal one, field for field. Standard carries no dimensions.
     */
    private fun BannerAdSize.toA11BannerAdSize(): A11BannerAdSize = when (this) {
        is BannerAdSize.AnchoredAdaptive -> A11BannerAdSize.AnchoredAdaptive(widthDp)
        is BannerAdSize.InlineAdaptive -> A11BannerAdSize.InlineAdaptive(widthDp, maxHeightDp)
        BannerAdSize.Standard -> A11BannerAdSize.Standard
    }
}
