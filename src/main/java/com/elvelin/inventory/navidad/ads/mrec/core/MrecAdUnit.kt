/*
 * Implements the public MREC ad type by passing app calls to two controllers: the selector
 * controller picks and loads an ad, and the display controller renders it into a host view. Load
 * and show calls record API lifecycle telemetry, set the activity on the selector, and start the
 * work with a fixed internal callback object. Results come back through those callbacks, which
 * emit telemetry, log, and then notify the app's MrecAdListener on the main dispatcher.
 * Best-loaded-ad queries and the listener for them are delegated to a BestLoadedAdRelay. The
 * listener and customParameters are shared mutable state, read when each load runs or each
 * notification runs.
 */
package com.elvelin.inventory.navidad.ads.mrec.core

import android.app.Activity
import android.content.Context
import android.view.View

import com.elvelin.felis.base.logger.client
import com.elvelin.felis.base.logger.`internal`
import com.elvelin.inventory.api.AdCallbackParams
import com.elvelin.inventory.api.O7AdsLoadCallback
import com.elvelin.inventory.api.O7AdsShowCallback
import com.elvelin.inventory.api.a11.A11MrecSize
import com.elvelin.inventory.api.core.AdType
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.navidad.a11.adapters.banner.view.A11ModalHostView
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.apiLifecycleEvent
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.LifecycleTelemetryService
import com.elvelin.inventory.navidad.ads.mrec.MrecAdDisplayController
import com.elvelin.inventory.navidad.ads.util.BestLoadedAdRelay
import com.elvelin.inventory.navidad.ads.util.toApiLoadFailReason
import com.elvelin.inventory.navidad.ads.util.toApiShowFailReason
import com.elvelin.inventory.navidad.ads.util.toLoadError
import com.elvelin.inventory.navidad.ads.util.toShowError
import com.elvelin.inventory.navidad.core.selection.AdSelectorController
import com.elvelin.inventory.navidad.core.yieldoptimizer.getFloorPrice
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.BestLoadedAdListener
import com.elvelin.sirius.api.MrecAdListener

import java.math.BigDecimal

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import timber.log.Timber

internal class MrecAdUnit(
    override val adUnit: AdUnits,
    private val selectorController: AdSelectorController,
    private val displayController: MrecAdDisplayController,
    appContext: Context,
    private val appScope: CoroutineScope,
    private val mainDispatcher: CoroutineDispatcher,
    private val lifecycleTelemetry: LifecycleTelemetryService,
) : AdType.Mrec {

    /**
     * Read on each public load: the floor price is taken for telemetry, and a toMap copy is handed
     * to the selector, so later changes only affect the next load.
     */
    override var customParameters: Map<String, Any>? = null

    /**
     * Read only when a queued notification runs on the main dispatcher, so the listener current at
     * that moment receives the event; while it is null, events are dropped silently.
     */
    override var listener: MrecAdListener? = null

    /**
     * The relay gets the app scope, main dispatcher, selector and this class's log function; the
     * two properties below only read and write through to it.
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
     * Created once per unit at the MREC size; the public show always renders into this same view,
     * which is also exposed as view.
     */
    private val hostView = A11ModalHostView(appContext)
        .also { it.applyAdSize(A11MrecSize) }
    override val view: View = hostView

    /**
     * Registered at construction so that show lifecycle events from the display controller reach
     * the selector before any load or show happens.
     */
    init {
        displayController.setAdShowLifecycleListener(selectorController)
    }

    /**
     * Returns at once: telemetry is emitted, activity and parameters are set on the selector, and
     * selection runs in a coroutine in appScope. The outcome arrives later on o7LoadCallback. The
     * floor price in telemetry is null when getFloorPrice finds none.
     */
    override fun load(activity: Activity) {
        lifecycleTelemetry.emit(
            apiLifecycleEvent(
                eventId = "api-ad-load",
                adUnit = adUnit,
                externalFloorPrice = customParameters.getFloorPrice()?.toDouble(),
            )
        )

        log("load()")
        selectorController.setActivity(activity)
        selectorController.setCustomParameters(customParameters?.toMap())
        // Launched in the long-lived appScope, so the selection is not cancelled with the calling
        // component; it starts once the app reaches its started state.
        appScope.launch {
            selectorController.startSelectionWhenAppInStartedState(activity, o7LoadCallback)
        }
    }

    /**
     * Emits no API telemetry itself; lifecycle telemetry for shows comes from o7ShowCallback as
     * the display controller reports progress.
     */
    override fun show(activity: Activity) {
        log("show()")
        selectorController.setActivity(activity)
        displayController.show(activity, hostView, o7ShowCallback)
    }

    /**
     * Unlike the public load, this suspends in the caller's coroutine and reports through the
     * caller's callback, so the listener is never notified.
     */
    @Deprecated("Used only in tests.")
    override suspend fun load(activity: Activity, o7AdsLoadCallback: O7AdsLoadCallback) {
        lifecycleTelemetry.emit(
            apiLifecycleEvent(
                eventId = "api-ad-load",
                adUnit = adUnit,
                externalFloorPrice = customParameters.getFloorPrice()?.toDouble(),
            )
        )

        logInternalV("[internal] load()")
        selectorController.setActivity(activity)
        selectorController.startSelectionWhenAppInStartedState(activity, o7AdsLoadCallback)
    }

    /**
     * Renders into a caller-supplied host view rather than the unit's own view, and reports
     * through the caller's callback rather than the listener.
     */
    @Deprecated("Used only in tests.")
    override fun show(
        hostView: A11ModalHostView,
        activity: Activity,
        o7AdsShowCallback: O7AdsShowCallback,
    ) {
        logInternalV("[internal] show()")
        selectorController.setActivity(activity)
        displayController.show(activity, hostView, o7AdsShowCallback)
    }

    /**
     * The selector and telemetry treat the price differently. NaN gives the selector zero and
     * telemetry null. 0.0 gives the selector 0.0 and telemetry null, because only positive finite
     * prices are recorded. 1.25 reaches both as 1.25. A null price stays null in both.
     */
    override fun notifyLossToExternal(price: Double?) {
        // Non-finite prices are passed on as zero
        val priceAsBigDecimal =
            price?.let { if (it.isInfinite() || it.isNaN()) BigDecimal.ZERO else BigDecimal.valueOf(it) }
        log("notifyLossToExternal(price=$price)")
        lifecycleTelemetry.emit(
            apiLifecycleEvent(
                eventId = "api-external-loss",
                adUnit = adUnit,
                externalPrice = price?.takeIf { !it.isInfinite() && !it.isNaN() && it > 0 },
            )
        )
        selectorController.notifyLossToExternal(priceAsBigDecimal)
    }

    /**
     * Each result follows the same order: telemetry tagged with the selection and cacher IDs, then
     * a debug log, then a listener notification on the main dispatcher.
     */
    private val o7LoadCallback = object : O7AdsLoadCallback {
        override fun onAdLoaded(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.emit(
                apiLifecycleEvent(
                    eventId = "api-ad-loaded",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    includeAdInfo = true,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                )
            )

            log("onMrecAdLoaded $adInfo")
            notifyListener {
                onMrecAdLoaded(adInfo)
            }
        }

        // The SiriusError is converted twice: to an API fail reason for telemetry and to a load
        // error for the log and the listener.
        override fun onAdLoadFailed(error: SiriusError) {
            lifecycleTelemetry.emit(
                apiLifecycleEvent(
                    eventId = "api-ad-load-failed",
                    adUnit = adUnit,
                    failReason = error.toApiLoadFailReason(),
                )
            )

            val loadError = error.toLoadError()
            log("onMrecAdLoadFailed $loadError")

            notifyListener {
                onMrecAdLoadFailed(loadError)
            }
        }
    }

    /**
     * Only shown, show-failed, clicked and revenue events reach the listener. Expanded and
     * collapsed events only emit telemetry. Will-show, dismissed and offline-click events are only
     * logged internally.
     */
    private val o7ShowCallback = object : O7AdsShowCallback {
        override fun onAdWillShow(adInfo: AdInfo) {
            logInternalV("[internal] onAdWillShow $adInfo")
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
                )
            )

            log("onMrecAdShown $adInfo")
            notifyListener {
                onMrecAdShown(adInfo)
            }
        }

        // adInfo is nullable here and is passed unchanged to telemetry and to the listener.
        override fun onAdShowFailed(adInfo: AdInfo?, error: SiriusError, params: AdCallbackParams) {
            lifecycleTelemetry.emit(
                apiLifecycleEvent(
                    eventId = "api-ad-show-failed",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    includeAdInfo = true,
                    failReason = error.toApiShowFailReason(),
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                )
            )

            val showError = error.toShowError()
            log("onMrecAdShowFailed adInfo=$adInfo error=$showError")

            notifyListener {
                onMrecAdShowFailed(adInfo, showError)
            }
        }

        override fun onAdDismissed(adInfo: AdInfo, params: AdCallbackParams) {
            logInternalV("[internal] onAdDismissed adInfo=$adInfo")
        }

        override fun onAdClicked(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.emit(
                apiLifecycleEvent(
                    eventId = "api-ad-clicked",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                )
            )

            log("onMrecAdClicked $adInfo")
            notifyListener {
                onMrecAdClicked(adInfo)
            }
        }

        override fun onOfflineAdClicked(adUnits: AdUnits) {
            logInternalV("onOfflineAdClicked")
        }

        override fun onAdExpanded(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.emit(
                apiLifecycleEvent(
                    eventId = "api-ad-expanded",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                )
            )
        }

        override fun onAdCollapsed(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.emit(
                apiLifecycleEvent(
                    eventId = "api-ad-collapsed",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId,
                )
            )
        }

        // Revenue events without an impression value are dropped: a warning is logged, and neither
        // telemetry nor the listener sees them.
        override fun onAdRevenue(adInfo: AdInfo, params: AdCallbackParams) {
            if (adInfo.adImpressionValue == null) {
                logW("onMrecAdRevenue adImpressionValue is null!")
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
                )
            )

            log("onMrecAdRevenue $adInfo")
            notifyListener {
                onMrecAdRevenue(adInfo)
            }
        }
    }

    /**
     * Every listener call is posted to mainDispatcher in appScope, so the listener runs on that
     * dispatcher whatever thread the callback arrived on.
     */
    private fun notifyListener(notify: MrecAdListener.() -> Unit) {
        appScope.launch(mainDispatcher) {
            listener?.notify()
        }
    }

    /**
     * Debug messages go to the "api" client logger, prefixed with the MRecApi tag and the ad unit
     * so entries from several units can be told apart.
     */
    private fun log(message: String) {
        Timber.client("api").d("[MRecApi] $adUnit $message")
    }

    private fun logW(message: String) {
        Timber.client("api").w("[MRecApi] $adUnit $message")
    }

    /**
     * The internal logger at verbose level carries the events that are hidden from the listener,
     * together with the test-only entry points.
     */
    private fun logInternalV(message: String) {
        Timber.internal("api")
            .v("[MRecApi] $adUnit $message")
    }
}
