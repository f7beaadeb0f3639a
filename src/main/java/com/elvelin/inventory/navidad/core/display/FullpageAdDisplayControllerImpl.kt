/*
 * Shows full-page ads for one ad unit and keeps the activity's display cutout mode in step with
 * the ad's lifetime. show saves a weak activity reference and the current cutout mode, then queues
 * a sequential task that stores the callback and calls showAd, which hands the stored ad unit
 * result to the adapter through invokeShow. The adapter then calls adShown, adDismissed or
 * adShowFailed; the last two put back the saved cutout mode, so show must run first. Through the
 * lifecycle listener, a failed show can lead to showAd being called again.
 */
package com.elvelin.inventory.navidad.core.display

import android.app.Activity
import android.view.WindowManager

import com.elvelin.inventory.api.AdCallbackParams
import com.elvelin.inventory.api.O7AdsShowCallback
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.apiLifecycleEvent
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.FullpageAdAdapter
import com.elvelin.inventory.navidad.core.common.getCurrentDisplayCutout
import com.elvelin.inventory.navidad.core.common.setDisplayCutout
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.storage.AdUnitResultStates
import com.elvelin.inventory.navidad.logging.LogMarkers
import com.elvelin.inventory.navidad.logging.logger

import java.lang.ref.WeakReference

class FullpageAdDisplayControllerImpl(
    adDisplayRegistry: AdDisplayRegistry,
    adUnitResultProcessor: AdUnitResultProcessor,
    taskExecutorService: TaskExecutorService,
    appServices: AppServices,
    override val adUnit: AdUnits,
) : AdDisplayController(adDisplayRegistry, adUnitResultProcessor, taskExecutorService, appServices),
    FullpageAdDisplayController {

    /**
     * Held weakly so a pending retry or cutout restore does not keep a finished activity alive;
     * once it is collected, get() returns null, the restore is skipped and a requested retry
     * becomes a failure report.
     */
    private var activityRef: WeakReference<Activity>? = null

    private val displayCutoutNever = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER
    /**
     * The mode put back by adDismissed and adShowFailed; it starts as ALWAYS and show overwrites
     * it with the activity's current mode while cutoutSupported holds.
     */
    private var displayCutoutDefault: Int? = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS

    /**
     * True only from API 28 (P) up to but not including API 35 (VANILLA_ICE_CREAM); outside that
     * range no method here changes the cutout mode.
     */
    private val cutoutSupported = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM

    override fun show(activity: Activity, o7AdsShowCallback: O7AdsShowCallback?) {
        this.activityRef = WeakReference(activity)

        if (cutoutSupported) {
            this.displayCutoutDefault = activity.getCurrentDisplayCutout()
        }

        // The cutout mode above is read on the calling thread, while the listener notification,
        // the callback store and showAd wait their turn on the sequential executor.
        taskExecutorService.executeTaskSequentially {
            logger().info(LogMarkers.getFor(adUnit), "show")

            appServices.lifecycleTelemetry.emit(
                apiLifecycleEvent(
                    eventId = "api-ad-show",
                    adUnit = adUnit,
                )
            )

            adShowLifecycleListener?.onFullpageAdShowRequested()

            this.o7AdsShowCallback = o7AdsShowCallback
            showAd(activity)

            logger().debug("show() - Exit")
        }
    }

    /**
     * Returns false only when no ad unit result is available, which adShowFailed uses to report
     * the earlier error after a retry; true means invokeShow was reached, not that the ad
     * appeared.
     */
    private fun showAd(activity: Activity, isRetry: Boolean = false): Boolean {
        val result = retrieveAdUnitResult(isShow = true)

        if (result == null) {
            // On a retry the not-ready event is suppressed, because the caller reports the
            // original show failure instead.
            if (!isRetry) {
                taskExecutorService.executeTaskOnMainThread { fireAdNotReady() }
            }

            logger().debug("showAd() - Ad unit result null - Exit")
            return false
        }

        val adAdapter = result.adAdapter as FullpageAdAdapter

        // Non-"elvelin" adapters get the cutout switched to displayCutoutNever on the main thread
        // before their ad is shown.
        if (cutoutSupported && adAdapter.adNetworkName != "elvelin") {
            taskExecutorService.executeTaskOnMainThread {
                activity.setDisplayCutout(displayCutoutNever)
            }
        }

        // EXPIRED is passed as the state for a failed invocation; onAdWillShow runs before
        // showNewAd, and this controller is passed as the adapter's callback target.
        invokeShow(result, showFn = {
            onAdWillShow(adAdapter)
            adAdapter.showNewAd(activity, this)
        }, onInvokeFail = AdUnitResultStates.EXPIRED)

        return true
    }

    override fun adShown(adAdapter: AdAdapter) {
        super.adShown(adAdapter)

        adShowLifecycleListener?.onFullpageAdShown(adAdapter.adProviderId)
    }

    override fun adDismissed(adAdapter: AdAdapter) {
        super.adDismissed(adAdapter)

        if (cutoutSupported) {
            activityRef!!.get()?.setDisplayCutout(displayCutoutDefault)
        }
    }

    override fun adShowFailed(adAdapter: AdAdapter?, error: SiriusError) {
        // Runs on the main thread; the saved cutout mode is restored before any retry, so a
        // retried show starts from it and may switch it to NEVER again.
        taskExecutorService.ensureMainThread()

        if (cutoutSupported) {
            activityRef!!.get()?.setDisplayCutout(displayCutoutDefault)
        }

        val adProviderId = adAdapter?.adProviderId

        logger().info(
            LogMarkers.getFor(adUnit),
            "Ad show failed: ${adProviderId ?: "null"} [${error}]")

        // Copied to a local so the null check below allows the smart cast inside the lambda.
        val adShowLifecycleListener = adShowLifecycleListener
        if (adAdapter != null && adProviderId != null && adShowLifecycleListener != null) {
            val activity = this.activityRef?.get()
            // The listener decides through the callback whether to retry. No retry, or a collected
            // activity, reports the error on the main thread; a retry queues showAd sequentially
            // and reports the error only if that finds no ad unit result.
            adShowLifecycleListener.onAdShowFailed(adProviderId) { attemptRetry: Boolean ->
                if (!attemptRetry || activity == null) {
                    taskExecutorService.executeTaskOnMainThread {
                        o7AdsShowCallback?.onAdShowFailed(
                            adAdapter.adInfo, error,
                            AdCallbackParams.from(adAdapter)
                        )
                    }
                } else {
                    taskExecutorService.executeTaskSequentially {
                        if (!showAd(activity, isRetry = true)) {
                            taskExecutorService.executeTaskOnMainThread {
                                o7AdsShowCallback?.onAdShowFailed(
                                    adAdapter.adInfo, error,
                                    AdCallbackParams.from(adAdapter)
                                )
                            }
                        }
                    }
                }
            }
            return
        }

        // Reached when the adapter, its provider id or the listener is missing; reports at once on
        // this thread, with adInfo possibly null.
        o7AdsShowCallback?.onAdShowFailed(
            adAdapter?.adInfo, error,
            AdCallbackParams.from(adAdapter)
        )
    }
}
