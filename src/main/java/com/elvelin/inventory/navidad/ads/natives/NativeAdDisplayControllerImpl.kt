/*
 * Shows a unit's native ads. show emits api-ad-show and keeps the app's callback. It takes the
 * stored result, and with none it reports not-ready on the main thread. Otherwise invokeShow gets
 * a block and the DISPLAYED state. The block announces the adapter and has it draw into the
 * placeholder views, with this controller as the adapter's show callback. close looks up the
 * DISPLAYED result and asks its adapter to close the ad; with no such result it does nothing.
 */
package com.elvelin.inventory.navidad.ads.natives

import android.app.Activity
import com.elvelin.inventory.api.O7AdsShowCallback
import com.elvelin.inventory.api.adapter.NativeAdPlaceholderViews
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.apiLifecycleEvent
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.display.AdDisplayController
import com.elvelin.inventory.navidad.core.display.AdDisplayRegistry
import com.elvelin.inventory.navidad.core.display.AdUnitResultProcessor
import com.elvelin.inventory.navidad.core.storage.AdUnitResultStates

/** Shows the native ads of [adUnit] in the host's placeholder views, like the splash display shows its ads. */
class NativeAdDisplayControllerImpl(
    adDisplayRegistry: AdDisplayRegistry,
    adUnitResultProcessor: AdUnitResultProcessor,
    taskExecutorService: TaskExecutorService,
    appServices: AppServices,
    override val adUnit: AdUnits,
) : AdDisplayController(adDisplayRegistry, adUnitResultProcessor, taskExecutorService, appServices) {

    fun show(activity: Activity, placeholderViews: NativeAdPlaceholderViews, o7AdsShowCallback: O7AdsShowCallback) {
        appServices.lifecycleTelemetry.emit(apiLifecycleEvent("api-ad-show", adUnit))
        this.o7AdsShowCallback = o7AdsShowCallback
        val adUnitResult = retrieveAdUnitResult(isShow = true)
            ?: return taskExecutorService.executeTaskOnMainThread { fireAdNotReady() }
        // The cast throws ClassCastException if the stored adapter is not a NativeAdAdapter, while
        // close uses as? and simply does nothing then.
        val adapter = adUnitResult.adAdapter as NativeAdAdapter
        invokeShow(adUnitResult, {
            onAdWillShow(adapter)
            // Passing this makes the controller the adapter's AdAdapterShowCallback, so shown,
            // clicked, dismissed and failed events come back here.
            adapter.show(activity, placeholderViews, this)
        }, AdUnitResultStates.DISPLAYED)
    }

    /** Takes the shown ad down; its close frees the unit for the next one. */
    fun close() {
        (retrieveAdUnitResult(AdUnitResultStates.DISPLAYED)?.adAdapter as? NativeAdAdapter)?.closeAd()
    }
}
