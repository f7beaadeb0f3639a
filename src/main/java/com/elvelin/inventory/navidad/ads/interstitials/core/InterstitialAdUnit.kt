/*
 * Exposes one interstitial ad unit to callers by handing load requests to AdSelectorController and
 * show requests to FullpageAdDisplayController. Every public entry point and every load or show
 * callback emits a lifecycle telemetry event and writes a log line. The load and show overloads
 * that take only an Activity use this class's own callback objects, which post results to the
 * app-set listener on the main dispatcher. The overloads that take a callback pass the caller's
 * callback straight through and never touch the listener. Each load or show first sets the
 * activity on the selector, and construction registers the selector for show lifecycle events.
 */
package com.elvelin.inventory.navidad.ads.interstitials.core

import android.app.Activity

import com.elvelin.felis.base.logger.client
import com.elvelin.felis.base.logger.internal
import com.elvelin.inventory.api.AdCallbackParams
import com.elvelin.inventory.api.O7AdsLoadCallback
import com.elvelin.inventory.api.O7AdsShowCallback
import com.elvelin.inventory.api.core.AdType
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.apiLifecycleEvent
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.LifecycleTelemetryService
import com.elvelin.inventory.navidad.ads.util.BestLoadedAdRelay
import com.elvelin.inventory.navidad.ads.util.toApiLoadFailReason
import com.elvelin.inventory.navidad.ads.util.toApiShowFailReason
import com.elvelin.inventory.navidad.ads.util.toLoadError
import com.elvelin.inventory.navidad.ads.util.toShowError
import com.elvelin.inventory.navidad.core.display.FullpageAdDisplayController
import com.elvelin.inventory.navidad.core.selection.AdSelectorController
import com.elvelin.inventory.navidad.core.yieldoptimizer.getFloorPrice
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.BestLoadedAdListener
import com.elvelin.sirius.api.InterstitialAdListener

import java.math.BigDecimal

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Implements AdType.Interstitial for a single adUnit; the injected controllers and scope are used
 * by every call and are never replaced.
 */
internal class InterstitialAdUnit(
    override val adUnit: AdUnits,
    private val selectorController: AdSelectorController,
    private val displayController: FullpageAdDisplayController,
    private val appScope: CoroutineScope,
    private val mainDispatcher: CoroutineDispatcher,
    private val lifecycleTelemetry: LifecycleTelemetryService,
) : AdType.Interstitial {

    /**
     * Read on each load: the floor price is taken from it for telemetry, and the callback-free
     * load gives the selector a copy made with toMap, so later edits to this map do not reach a
     * selection already started.
     */
    override var customParameters: Map<String, Any>? = null

    /** Public callback — set by the app. Posted to the main thread. */
    override var listener: InterstitialAdListener? = null

    /**
     * Stored in the relay rather than here, so the relay and callers always see the same listener.
     */
    override var bestLoadedAdListener: BestLoadedAdListener?
        get() = bestLoadedAdRelay.listener
        set(value) { bestLoadedAdRelay.listener = value }

    /**
     * Returns whatever the relay currently holds; this class never sets it.
     */
    override val bestLoadedAd: AdInfo?
        get() = bestLoadedAdRelay.current

    private val bestLoadedAdRelay = BestLoadedAdRelay(
        appScope = appScope,
        mainDispatcher = mainDispatcher,
        selectorController = selectorController,
        log = { msg -> log(msg) },
    )

    /** Load callbacks passed to [AdSelectorController]; forwarded to [listener]. */
    private val o7LoadCallback = object : O7AdsLoadCallback {
        // Telemetry is emitted synchronously, while the listener call is only posted, so the
        // telemetry event always comes before the app sees the load.
        override fun onAdLoaded(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.emit(
                apiLifecycleEvent(
                    eventId = "api-ad-loaded",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    includeAdInfo = true,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                ),
            )
            log("onInterstitialAdLoaded adInfo=$adInfo")
            notifyListener { it.onInterstitialAdLoaded(adInfo) }
        }

        // The failure event carries no AdInfo; the same error is mapped once to an API fail reason
        // for telemetry and once to a load error for the listener.
        override fun onAdLoadFailed(error: SiriusError) {
            lifecycleTelemetry.emit(
                apiLifecycleEvent(
                    eventId = "api-ad-load-failed",
                    adUnit = adUnit,
                    failReason = error.toApiLoadFailReason(),
                ),
            )
            val loadError = error.toLoadError()
            log("onInterstitialAdLoadFailed error=$loadError")
            notifyListener { it.onInterstitialAdLoadFailed(loadError) }
        }
    }

    /** Show callbacks passed to [FullpageAdDisplayController]; forwarded to [listener]. */
    private val o7ShowCallback = object : O7AdsShowCallback {
        // Only logged on the internal channel and never forwarded to the listener.
        override fun onAdWillShow(adInfo: AdInfo) {
            logInternalV("[internal] onAdWillShow adInfo=$adInfo")
        }

        override fun onAdShown(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.emit(
                apiLifecycleEvent(
                    eventId = "api-ad-shown-callback",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    includeAdInfo = true,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                ),
            )
            log("onInterstitialAdShown adInfo=$adInfo")
            notifyListener { it.onInterstitialAdShown(adInfo) }
        }

        // adInfo is nullable because a show can fail without an ad; a null value is passed
        // unchanged to both telemetry and the listener.
        override fun onAdShowFailed(
            adInfo: AdInfo?,
            error: SiriusError,
            params: AdCallbackParams,
        ) {
            lifecycleTelemetry.emit(
                apiLifecycleEvent(
                    eventId = "api-ad-show-failed",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    failReason = error.toApiShowFailReason(),
                    includeAdInfo = true,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                ),
            )
            val showError = error.toShowError()
            log("onInterstitialAdShowFailed adInfo=$adInfo, error=$showError")
            notifyListener { it.onInterstitialAdShowFailed(adInfo, showError) }
        }

        // Unlike the loaded, shown, show-failed and revenue events, the closed and clicked events
        // do not set includeAdInfo.
        override fun onAdDismissed(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.emit(
                apiLifecycleEvent(
                    eventId = "api-ad-closed",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                ),
            )
            log("onInterstitialAdClosed adInfo=$adInfo")
            notifyListener { it.onInterstitialAdClosed(adInfo) }
        }

        override fun onAdClicked(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.emit(
                apiLifecycleEvent(
                    eventId = "api-ad-clicked",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                ),
            )
            log("onInterstitialAdClicked $adInfo")
            notifyListener { it.onInterstitialAdClicked(adInfo) }
        }

        override fun onOfflineAdClicked(adUnits: AdUnits) {
            logInternalV("[internal] onOfflineAdClicked $adUnits")
        }

        override fun onAdRevenue(adInfo: AdInfo, params: AdCallbackParams) {
            // A revenue callback without an impression value is dropped after a warning, so
            // neither telemetry nor the listener receives it.
            if (adInfo.adImpressionValue == null) {
                logW("onInterstitialAdRevenue adImpressionValue is null!")
                return
            }
            lifecycleTelemetry.emit(
                apiLifecycleEvent(
                    eventId = "api-ad-revenue",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    includeAdInfo = true,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                ),
            )
            log("onInterstitialAdRevenue $adInfo")
            notifyListener { it.onInterstitialAdRevenue(adInfo) }
        }
    }

    init {
        // Registered once at construction so that shows driven by the display controller report
        // their lifecycle back to the selector.
        displayController.setAdShowLifecycleListener(selectorController)
    }

    /** Posts [notify] to [listener] on the main thread via [appScope]. */
    private fun notifyListener(notify: (InterstitialAdListener) -> Unit) {
        // The listener is read inside the launched block, so the one set when the coroutine runs
        // is used; if it is null at that moment, the callback is silently dropped.
        appScope.launch(mainDispatcher) { listener?.let(notify) }
    }

    override fun load(activity: Activity) {
        // When no floor price is found, the telemetry event gets a null externalFloorPrice.
        val floorPrice = customParameters.getFloorPrice()
        lifecycleTelemetry.emit(
            apiLifecycleEvent(
                eventId = "api-ad-load",
                adUnit = adUnit,
                externalFloorPrice = floorPrice?.toDouble(),
            ),
        )
        log("load()")
        // The activity and parameters are set before selection starts, so the selector works with
        // the values from this call.
        selectorController.setActivity(activity)
        selectorController.setCustomParameters(customParameters?.toMap())
        // Selection is a suspend call, so it is launched in appScope on that scope's default
        // dispatcher and load returns at once; results arrive through o7LoadCallback.
        appScope.launch {
            selectorController.startSelectionWhenAppInStartedState(
                activity,
                o7LoadCallback,
            )
        }
    }

    override fun show(activity: Activity) {
        log("show()")
        selectorController.setActivity(activity)
        // Uses the internal show callback, so results reach the app only through the listener.
        displayController.show(activity, o7ShowCallback)
    }

    /**
     * Suspends until the selection call returns and reports through the caller's callback. Here
     * customParameters is read only for the telemetry floor price, so the selector keeps whatever
     * parameters were last set on it.
     */
    override suspend fun load(
        activity: Activity,
        o7AdsLoadCallback: O7AdsLoadCallback,
    ) {
        val floorPrice = customParameters.getFloorPrice()
        lifecycleTelemetry.emit(
            apiLifecycleEvent(
                eventId = "api-ad-load",
                adUnit = adUnit,
                externalFloorPrice = floorPrice?.toDouble(),
            ),
        )
        logInternalV("[internal] load()")
        selectorController.setActivity(activity)
        selectorController.startSelectionWhenAppInStartedState(activity, o7AdsLoadCallback)
    }

    override fun show(activity: Activity, o7AdsShowCallback: O7AdsShowCallback) {
        logInternalV("[internal] show()")
        selectorController.setActivity(activity)
        // Results go only to the supplied callback; the listener is not notified.
        displayController.show(activity, o7AdsShowCallback)
    }

    override fun notifyLossToExternal(price: Double?) {
        val decimalPrice =
            price?.let { if (it.isInfinite() || it.isNaN()) BigDecimal.ZERO else it.toBigDecimal() }
        log("notifyLossToExternal(price=$price)")
        // Telemetry only gets a finite positive price. For example, -1.0, 0.0 and NaN all become
        // null, while 3.0 stays 3.0.
        val lowerBound = price?.takeIf { d -> !d.isInfinite() && !d.isNaN() && d > 0.0 }
        lifecycleTelemetry.emit(
            apiLifecycleEvent(
                eventId = "api-external-loss",
                adUnit = adUnit,
                externalPrice = lowerBound,
            ),
        )
        selectorController.notifyLossToExternal(decimalPrice)
    }

    private fun log(message: String) {
        // Client-channel debug log under the "api" tag, prefixed with the ad unit so that messages
        // from several units can be told apart.
        Timber.client("api").d("[InterstitialApi] $adUnit $message")
    }

    private fun logW(message: String) {
        Timber.client("api").w("[InterstitialApi] $adUnit $message")
    }

    private fun logInternalV(message: String) {
        // Verbose logs go to the internal channel; the internal load and show overloads and the
        // non-forwarded callbacks use it.
        Timber.internal("api").v("[InterstitialApi] $adUnit $message")
    }
}
