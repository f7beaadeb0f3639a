/*
 * Drives the display of MREC ads into a host view. show() stores the caller's callback and hands
 * the host view to the container choreographer. Only when the display state controller answers
 * DISPLAYING does it queue showAd on the sequential executor. showAd takes a READY stored result,
 * runs it through invokeShow and lets the choreographer place the provider view. A show failure
 * expires that provider's stored result and asks the lifecycle listener whether to retry, and a
 * retry reruns showAd without repeating the not-ready or api-ad-show reports. closeMrecAd hides
 * the container, expires a shown result and clears the callback, so show() must supply it again.
 */
package com.elvelin.inventory.navidad.ads.mrec

import android.app.Activity
import com.elvelin.inventory.api.AdCallbackParams
import com.elvelin.inventory.api.O7AdsShowCallback
import com.elvelin.inventory.api.adapter.errors.AdAdapterShowErrors
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.api.errors.ShowCode
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.a11.adapters.banner.view.A11ModalHostView
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.apiLifecycleEvent
import com.elvelin.inventory.navidad.ads.util.adcontainer.AdContainerChoreographer
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.dispatcher.adapterLifecycleEvent
import com.elvelin.inventory.navidad.core.adapters.dispatcher.storedBaseline
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.common.running.ContainerDisplayStates
import com.elvelin.inventory.navidad.core.common.running.DisplayStateController
import com.elvelin.inventory.navidad.core.display.AdDisplayController
import com.elvelin.inventory.navidad.core.display.AdDisplayRegistry
import com.elvelin.inventory.navidad.core.display.AdUnitResultProcessor
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.core.storage.AdUnitResultStates
import com.elvelin.inventory.navidad.logging.LogMarkers
import com.elvelin.inventory.navidad.logging.logger

open class MrecAdDisplayControllerImpl(
    private val adStorageController: AdStorageController,
    adDisplayRegistry: AdDisplayRegistry,
    adUnitResultProcessor: AdUnitResultProcessor,
    taskExecutorService: TaskExecutorService,
    appServices: AppServices,
    private val adContainerChoreographer: AdContainerChoreographer<MrecAdAdapter>,
    val displayStateController: DisplayStateController,
    override val adUnit: AdUnits,
) : AdDisplayController(
    adDisplayRegistry,
    adUnitResultProcessor,
    taskExecutorService,
    appServices,
), MrecAdDisplayController {

    open override fun show(
        activity: Activity,
        hostView: A11ModalHostView,
        o7AdsShowCallback: O7AdsShowCallback?,
    ) {
        logger().info(LogMarkers.getFor(adUnit), "show")

        // The thread is checked before any state changes, so the callback and host view are only
        // set from the main thread.
        taskExecutorService.ensureMainThread()
        this.o7AdsShowCallback = o7AdsShowCallback
        adContainerChoreographer.setHostView(activity, hostView)

        // The controller answers with the resulting state. Any answer but DISPLAYING, such as
        // while paused, leaves the callback and host view set but queues no show.
        val displayState = displayStateController.setAndGet(ContainerDisplayStates.SHOW)
        if (displayState != ContainerDisplayStates.DISPLAYING) {
            logger().debug("${adUnit} Mrec in paused state - Exit")
            return
        }

        // The show is queued on the sequential executor, so it runs in order with retries that
        // adShowFailed queues on the same executor.
        taskExecutorService.executeTaskSequentially {
            showAd(false)
        }
        logger().debug("show() - Exit")
    }

    override fun close() {
        closeMrecAd(true)
    }

    override fun adShown(adAdapter: AdAdapter) {
        super.adShown(adAdapter)
        // Offline ads still reach the base class but are not reported to the lifecycle listener.
        if (!adAdapter.isOfflineAd) {
            adShowLifecycleListener?.onAdDisplayed(adAdapter.adProviderId)
        }
    }

    /**
     * When the ad is clicked, set the unit result to "completed"
     */
    override fun adClicked(adAdapter: AdAdapter) {
        super.adClicked(adAdapter)
        logger().debug("adClicked() - Entry")

        // The match is by reference (===), so only the stored result holding this exact adapter
        // instance is completed. Null slots and a null storage are skipped.
        val adUnitResult = adStorageController.getStorage()
            ?.filterNotNull()
            ?.firstOrNull { it.getAdAdapter() === adAdapter }
        if (adUnitResult == null) {
            logger().debug("adClicked() - ad unit result null - Exit")
            return
        }

        adUnitResult.setState(AdUnitResultStates.COMPLETED)
        adUnitResultProcessor.onUpdateAdUnitResult(adUnit, adUnitResult)

        logger().debug("adClicked() - Exit")
    }

    override fun adShowFailed(adAdapter: AdAdapter?, error: SiriusError) {
        taskExecutorService.ensureMainThread()
        val adProviderId = adAdapter?.adProviderId
        logger().info(LogMarkers.getFor(adUnit), "Ad show failed: $adProviderId [$error]")

        val strategyListener = adShowLifecycleListener
        // Without an adapter, a provider id or a listener, no retry can be asked for, so the
        // caller is told at once on the current thread.
        if (adAdapter == null || adProviderId == null || strategyListener == null) {
            o7AdsShowCallback?.onAdShowFailed(
                adAdapter?.adInfo, error,
                AdCallbackParams.from(adAdapter),
            )
            return
        }

        // The failing provider's stored result is expired before the listener is asked, so this
        // happens whether or not a retry follows.
        adStorageController.expireAdResultForSelection(
            otherAdapterFailReason = 0,
            adProviderId = adProviderId,
        )
        strategyListener.onAdShowFailed(adProviderId) { retry ->
            if (retry) {
                taskExecutorService.executeTaskSequentially {
                    // A retry passes isRetry = true, so if no READY result remains, showAd neither
                    // fires not-ready nor emits api-ad-show. This callback, posted to the main
                    // thread, is then the caller's only report.
                    if (!showAd(true)) {
                        taskExecutorService.executeTaskOnMainThread {
                            o7AdsShowCallback?.onAdShowFailed(
                                adAdapter.adInfo, error,
                                AdCallbackParams.from(adAdapter),
                            )
                        }
                    }
                }
            } else {
                // With no retry, the original error and adapter info are reported on the main
                // thread.
                taskExecutorService.executeTaskOnMainThread {
                    o7AdsShowCallback?.onAdShowFailed(
                        adAdapter.adInfo, error,
                        AdCallbackParams.from(adAdapter),
                    )
                }
            }
        }
    }

    fun closeMrecAd(emitDismissedEvent: Boolean) {
        logger().debug("close() - Entry")

        // HIDE is set before the stored result is checked, so the display state is hidden even
        // when one of the early returns below is taken.
        displayStateController.setAndGet(ContainerDisplayStates.HIDE)

        val adUnitResult = retrieveAdUnitResult(false)
        if (adUnitResult == null) {
            logger().debug("close() - ad unit null - Exit")
            return
        }

        // A READY result was never displayed, so it is left untouched for a later show instead of
        // being expired.
        if (adUnitResult.getState() == AdUnitResultStates.READY) {
            logger().debug("close() - Ad state is ${adUnitResult.getState()}, ad was not shown yet - Exit")
            return
        }

        // The result is expired before the adapter is closed, so it no longer has the READY state
        // that showAd asks for.
        adUnitResult.setState(AdUnitResultStates.EXPIRED)

        val adapter = adUnitResult.getAdAdapter() as MrecAdAdapter
        adapter.closeAd()
        // close() passes true; dismissed telemetry is emitted only when the caller asks for it.
        if (emitDismissedEvent) {
            invokeMrecAdDismissedEvent(adUnitResult.getAdAdapter())
        }
        adContainerChoreographer.hide(appServices, adUnit)
        adContainerChoreographer.clean()
        // Clearing the callback makes later o7AdsShowCallback?. calls no-ops until show() sets a
        // new one.
        o7AdsShowCallback = null

        logger().debug("close() - Exit")
    }

    private fun showAd(isRetry: Boolean): Boolean {
        logger().debug("showAd() - Entry")

        val adUnitResult = retrieveAdUnitResult(AdUnitResultStates.READY)
        if (adUnitResult == null) {
            // The not-ready report is made only on the first attempt. A failed retry is reported
            // by adShowFailed instead.
            if (!isRetry) { taskExecutorService.executeTaskOnMainThread { fireAdNotReady() } }
            logger().debug("showAd() - No ready ad unit result - Exit")

            // The display state is reset to HIDE, as closeMrecAd does, because no ad will be
            // placed.
            displayStateController.setAndGet(ContainerDisplayStates.HIDE)
            return false
        }
        sendAdRetrievedEvent(adUnitResult)

        // api-ad-show is emitted once per show() call and not again for each retry.
        if (!isRetry) {
            appServices.lifecycleTelemetry.emit(apiLifecycleEvent("api-ad-show", adUnit))
        }

        // Every result used here is cast to MrecAdAdapter. A result holding another adapter type
        // throws ClassCastException.
        val adapter = adUnitResult.getAdAdapter() as MrecAdAdapter
        invokeShow(adUnitResult, {
            // An invalid app container is recorded as a show failure and routed through
            // adShowFailed, which may rerun showAd.
            if (!adContainerChoreographer.isAppContainerValid()) {
                invokeMrecAdShowFailedEvent(adapter, AdAdapterShowErrors.OTHER.getReason(), "app container invalid")
                adShowFailed(adapter, SiriusError(ShowCode.MISSING_VIEW_CONTAINER))
                return@invokeShow
            }

            // onAdWillShow runs only after the container check passes, just before the
            // choreographer places the view and receives this controller.
            onAdWillShow(adapter)
            adContainerChoreographer.display(adapter, appServices, adUnit, this)
        }, AdUnitResultStates.DISPLAYED)

        logger().debug("showAd() - Exit")

        // True means a READY result was found and handed to invokeShow, not that the ad was
        // displayed.
        return true
    }

    private fun hide() {
        logger().debug("hide() - Entry")

        displayStateController.setAndGet(ContainerDisplayStates.PAUSE)

        taskExecutorService.executeTaskOnMainThread {
            adContainerChoreographer.hide(appServices, adUnit)
        }

        logger().debug("hide() - Exit")
    }

    private fun invokeMrecAdDismissedEvent(adAdapter: AdAdapter) {
        // No event is sent without a request context. Lifetime is the ended time minus the
        // show-resolved time: resolved at 1000 and ended at 6000 gives 5000.
        val requestContext = adAdapter.requestContext ?: return
        val lifetimeDuration = requestContext.getAdEndedTimestamp() - requestContext.getAdShowResolvedTimestamp()
        appServices.lifecycleTelemetry.emit(adapterLifecycleEvent(
            "adp-ad-closed", adAdapter, lifetimeDuration,
        ))
    }

    private fun invokeMrecAdShowFailedEvent(adAdapter: AdAdapter, showFailReason: String, errorMessage: String) {
        val requestContext = adAdapter.requestContext
        // The elapsed time is null when there is no request context, and the event is still
        // emitted. Otherwise it is the show-resolved time minus the stored baseline, for example
        // 2500 − 1000 = 1500.
        val displayEventElapsedMs = requestContext?.let {
            it.getAdShowResolvedTimestamp() - it.storedBaseline()
        }
        appServices.lifecycleTelemetry.emit(adapterLifecycleEvent(
            "adp-ad-show-failed", adAdapter, displayEventElapsedMs,
            showFailReason, errorMessage,
            isImmersiveAd = true,
        ))
    }
}
