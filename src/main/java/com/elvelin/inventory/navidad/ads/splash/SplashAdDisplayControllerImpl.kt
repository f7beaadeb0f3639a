/*
 * Shows a stored splash ad for one ad unit, on top of the shared display controller logic. Each
 * show call logs, emits an api-ad-show lifecycle event and keeps the caller's callback before
 * showAd looks up a stored result; with none it reports not-ready on the main thread, otherwise
 * the adapter is shown through invokeShow.
 */
package com.elvelin.inventory.navidad.ads.splash

import android.app.Activity
import com.elvelin.inventory.api.O7AdsShowCallback
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.apiLifecycleEvent
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.display.AdDisplayController
import com.elvelin.inventory.navidad.core.display.AdDisplayRegistry
import com.elvelin.inventory.navidad.core.display.AdUnitResultProcessor
import com.elvelin.inventory.navidad.core.storage.AdUnitResult
import com.elvelin.inventory.navidad.core.storage.AdUnitResultStates
import com.elvelin.inventory.navidad.logging.LogMarkers
import com.elvelin.inventory.navidad.logging.logger

class SplashAdDisplayControllerImpl(
    adDisplayRegistry: AdDisplayRegistry,
    adUnitResultProcessor: AdUnitResultProcessor,
    taskExecutorService: TaskExecutorService,
    appServices: AppServices,
    override val adUnit: AdUnits
) : AdDisplayController(
    adDisplayRegistry,
    adUnitResultProcessor,
    taskExecutorService,
    appServices
), SplashBaseAdDisplayController {

    override fun show(
        activity: Activity,
        o7AdsShowCallback: O7AdsShowCallback
    ) {
        logger().info(LogMarkers.getFor(adUnit), "show")
        appServices.lifecycleTelemetry.emit(
            apiLifecycleEvent(
                "api-ad-show",
                adUnit
            )
        )
        // Stored before showAd runs, so anything showAd triggers finds this caller's callback in
        // place.
        this.o7AdsShowCallback = o7AdsShowCallback
        showAd(activity)
        logger().debug("show() - Exit")
    }

    private fun showAd(activity: Activity) {
        val adUnitResult: AdUnitResult? = retrieveAdUnitResult(true)
        if (adUnitResult == null) {
            taskExecutorService.executeTaskOnMainThread { fireAdNotReady() }
            logger().debug("showAd() - Ad unit result null - Exit")
            return
        }

        // The cast throws ClassCastException if the stored adapter is not a SplashAdAdapter.
        val adapter = adUnitResult.adAdapter as SplashAdAdapter

        invokeShow(
            adUnitResult,
            {
                onAdWillShow(adapter)
                // The controller itself is passed as the adapter's show callback, after
                // onAdWillShow has run.
                adapter.show(activity, this)
            },
            AdUnitResultStates.EXPIRED
        )
    }
}
