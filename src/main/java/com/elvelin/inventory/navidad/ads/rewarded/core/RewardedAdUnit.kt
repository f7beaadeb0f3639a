/*
 * Rewarded ad unit that sends load and show requests to a selector controller and a fullpage
 * display controller, then passes their results on to the app's RewardedAdListener. Most callbacks
 * emit a lifecycle telemetry event, then log, then post the listener call to the main dispatcher
 * through notifyListener. The public load and show use this unit's own callback objects. The
 * overloads that take a callback hand that callback straight to the controllers, so the listener
 * is not involved. Each load and show first gives the activity to the selector controller.
 */
package com.elvelin.inventory.navidad.ads.rewarded.core

import android.app.Activity
import com.elvelin.felis.base.logger.client
import com.elvelin.felis.base.logger.`internal`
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
import com.elvelin.inventory.navidad.core.yieldoptimizer.getFloorPrice
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.BestLoadedAdListener
import com.elvelin.sirius.api.RewardedAdListener
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The mutable state here is customParameters, listener and the relay. Every ad event reaches the
 * app either through the two callback objects below or through a callback supplied by the caller.
 */
class RewardedAdUnit(
    override val adUnit: AdUnits,
    private val selectorController: RewardedAdSelectorController,
    private val displayController: FullpageAdDisplayController,
    private val appScope: CoroutineScope,
    private val mainDispatcher: CoroutineDispatcher,
    private val lifecycleTelemetry: LifecycleTelemetryService
) : AdType.Rewarded {
    /**
     * Read on every load, both for the telemetry floor price and as the parameters handed to the
     * selector controller.
     */
    override var customParameters: Map<String, Any>? = null
    /**
     * Read only when a posted notification runs, not when the event arrives. A listener that is
     * replaced or set to null in between changes who receives that event, or drops it silently.
     */
    override var listener: RewardedAdListener? = null

    /**
     * Backs both bestLoadedAd and bestLoadedAdListener, and logs through this unit's log().
     */
    private val bestLoadedAdRelay = BestLoadedAdRelay(
        appScope = appScope,
        mainDispatcher = mainDispatcher,
        selectorController = selectorController,
        log = ::log
    )

    /**
     * Each read asks the relay for its current value; nothing is cached in this class.
     */
    override val bestLoadedAd: AdInfo?
        get() = bestLoadedAdRelay.current

    override var bestLoadedAdListener: BestLoadedAdListener?
        get() = bestLoadedAdRelay.listener
        set(value) {
            bestLoadedAdRelay.listener = value
        }

    /**
     * Property initializers declared above run before this block, so the relay already exists
     * here. The selector controller is registered once per unit to hear show lifecycle events from
     * the display controller.
     */
    init {
        displayController.setAdShowLifecycleListener(selectorController)
    }

    /**
     * One shared instance serves every call to the public load(activity), so all their results go
     * to the same listener.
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
                    cacherId = params.cacherId
                )
            )
            log("onRewardedAdLoaded adInfo=$adInfo")
            notifyListener { onRewardedAdLoaded(adInfo) }
        }

        override fun onAdLoadFailed(error: SiriusError) {
            lifecycleTelemetry.emit(
                apiLifecycleEvent(
                    eventId = "api-ad-load-failed",
                    adUnit = adUnit,
                    failReason = error.toApiLoadFailReason()
                )
            )
            // The internal SiriusError is converted once and reused for both the log line and the
            // listener call, so the two always match.
            val loadError = error.toLoadError()
            log("onRewardedAdLoadFailed $loadError")
            notifyListener { onRewardedAdLoadFailed(loadError) }
        }
    }

    /**
     * Used only by the public show(activity). The overload that takes a callback bypasses it
     * completely.
     */
    private val o7ShowCallback = object : O7AdsShowCallback {
        override fun onAdWillShow(adInfo: AdInfo) {
            // Only logged at verbose level. There is no telemetry and the listener is never told.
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
                    cacherId = params.cacherId
                )
            )
            log("onRewardedAdShown $adInfo")
            notifyListener { onRewardedAdShown(adInfo) }
        }

        // adInfo is nullable here and is passed unchanged to telemetry, the log and the listener.
        override fun onAdShowFailed(
            adInfo: AdInfo?,
            error: SiriusError,
            params: AdCallbackParams
        ) {
            lifecycleTelemetry.emit(
                apiLifecycleEvent(
                    eventId = "api-ad-show-failed",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    failReason = error.toApiShowFailReason(),
                    includeAdInfo = true,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId
                )
            )
            val showError = error.toShowError()
            log("onRewardedAdShowFailed adInfo=$adInfo error=$showError")
            notifyListener { onRewardedAdShowFailed(adInfo, showError) }
        }

        // Dismissal, reward and click events are emitted without the ad info payload
        // (includeAdInfo), unlike the loaded, shown, show-failed and revenue events.
        override fun onAdDismissed(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.emit(
                apiLifecycleEvent(
                    eventId = "api-ad-closed",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId
                )
            )
            log("onRewardedAdClosed adInfo=$adInfo")
            notifyListener { onRewardedAdClosed(adInfo) }
        }

        override fun onAdRewarded(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.emit(
                apiLifecycleEvent(
                    eventId = "api-reward-earned",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId
                )
            )
            log("onRewardedAdRewardEarned adInfo=$adInfo")
            notifyListener { onRewardedAdRewardEarned(adInfo) }
        }

        override fun onAdClicked(adInfo: AdInfo, params: AdCallbackParams) {
            lifecycleTelemetry.emit(
                apiLifecycleEvent(
                    eventId = "api-ad-clicked",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId
                )
            )
            log("onRewardedAdClicked $adInfo")
            notifyListener { onRewardedAdClicked(adInfo) }
        }

        // Only logged. No telemetry event is emitted and no listener method is called.
        override fun onOfflineAdClicked(adUnits: AdUnits) {
            logInternalV("[internal] onOfflineAdClicked $adUnits")
        }

        override fun onAdRevenue(adInfo: AdInfo, params: AdCallbackParams) {
            // A revenue callback without an impression value returns before telemetry and before
            // the listener, so neither ever sees a revenue event that has no value.
            if (adInfo.adImpressionValue == null) {
                logW("onRewardedAdRevenue adImpressionValue is null!")
                return
            }

            lifecycleTelemetry.emit(
                apiLifecycleEvent(
                    eventId = "api-ad-revenue",
                    adUnit = adUnit,
                    adInfo = adInfo,
                    includeAdInfo = true,
                    selectionId = params.selectionId,
                    cacherId = params.cacherId
                )
            )
            log("onRewardedAdRevenue $adInfo")
            notifyListener { onRewardedAdRevenue(adInfo) }
        }
    }

    /**
     * Each event launches its own coroutine on appScope with mainDispatcher, so listener methods
     * run on that dispatcher whatever thread the callback came from. If appScope has been
     * cancelled, the notification does not run.
     */
    private fun notifyListener(notify: RewardedAdListener.() -> Unit) {
        appScope.launch(mainDispatcher) {
            listener?.notify()
        }
    }

    /**
     * Telemetry records the floor price taken from customParameters, converted to Double, or null
     * when getFloorPrice yields none. Selection is then launched, so this returns before any load
     * result arrives.
     */
    override fun load(activity: Activity) {
        lifecycleTelemetry.emit(
            apiLifecycleEvent(
                eventId = "api-ad-load",
                adUnit = adUnit,
                externalFloorPrice = customParameters.getFloorPrice()?.toDouble()
            )
        )
        log("load()")
        selectorController.setActivity(activity)
        // toMap makes a new map, so later changes to the caller's map after this call are not seen
        // through it.
        selectorController.setCustomParameters(customParameters?.toMap())
        // No dispatcher is given, so the coroutine runs in appScope's own context. The results
        // arrive later on o7LoadCallback.
        appScope.launch {
            selectorController.startSelectionWhenAppInStartedState(
                activity = activity,
                o7AdsLoadCallback = o7LoadCallback
            )
        }
    }

    override fun show(activity: Activity) {
        log("show()")
        selectorController.setActivity(activity)
        displayController.show(activity, o7ShowCallback)
    }

    /**
     * Suspends in the caller's coroutine until startSelectionWhenAppInStartedState returns.
     * Results go to the callback that was passed in, not to the listener.
     */
    override suspend fun load(activity: Activity, o7AdsLoadCallback: O7AdsLoadCallback) {
        lifecycleTelemetry.emit(
            apiLifecycleEvent(
                eventId = "api-ad-load",
                adUnit = adUnit,
                externalFloorPrice = customParameters.getFloorPrice()?.toDouble()
            )
        )
        logInternalV("[internal] load()")
        selectorController.setActivity(activity)
        selectorController.startSelectionWhenAppInStartedState(
            activity = activity,
            o7AdsLoadCallback = o7AdsLoadCallback
        )
    }

    /**
     * Same flow as show(activity), except events go to the caller's callback and are logged at
     * verbose level through the internal logger.
     */
    override fun show(activity: Activity, o7AdsShowCallback: O7AdsShowCallback) {
        logInternalV("[internal] show()")
        selectorController.setActivity(activity)
        displayController.show(activity, o7AdsShowCallback)
    }

    override fun notifyLossToExternal(price: Double?) {
        // Non-finite prices are passed on as zero
        val priceBigDecimal = price?.let { if (it.isFinite()) BigDecimal.valueOf(it) else BigDecimal.ZERO }
        log("notifyLossToExternal(price=$price)")
        // Telemetry filters more strictly than the controller does. For example, price = -1.5
        // sends BigDecimal -1.5 to the controller but null to telemetry. NaN sends zero to the
        // controller and null to telemetry. A price of 2.0 reaches both as 2.0, and null reaches
        // both as null.
        lifecycleTelemetry.emit(
            apiLifecycleEvent(
                eventId = "api-external-loss",
                adUnit = adUnit,
                externalPrice = price?.takeIf { it.isFinite() && it > 0.0 }
            )
        )
        // Sent after telemetry, so the telemetry event is emitted even if the controller call
        // throws.
        selectorController.notifyLossToExternal(priceBigDecimal)
    }

    /**
     * Also handed to the relay as ::log, so relay messages carry the same "[RewardedApi]" prefix
     * and adUnit and are logged at debug level under the "api" client tag.
     */
    internal fun log(message: String) {
        Timber.client("api").d("[RewardedApi] $adUnit $message")
    }

    /**
     * Warning level, used when a revenue event is dropped.
     */
    private fun logW(message: String) {
        Timber.client("api").w("[RewardedApi] $adUnit $message")
    }

    /**
     * Verbose level through the internal logger, used for the overloads that take a callback and
     * for events the listener never receives.
     */
    private fun logInternalV(message: String) {
        Timber.`internal`("api").v("[RewardedApi] $adUnit $message")
    }
}
