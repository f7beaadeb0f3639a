/*
 * Base for rewarded adapters. showNewAd stores the show callback in the shared dispatcher, then
 * posts the subclass's showAd to the main thread. When the network counts the impression,
 * invokeAdShownCallback emits the shown-callback event first and then requests the revenue report.
 * The reward itself goes through the base adapter's invokeAdCompleted.
 */
package com.elvelin.inventory.navidad.ads.rewarded

import android.app.Activity
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.core.adapters.AdAdapterShowCallback
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.BaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.FullpageAdAdapter
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher

/** The base of the rewarded adapters: [showAd] runs on the main thread; an impression brings its revenue, a completed ad its reward. */
abstract class RewardedBaseAdAdapter(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
) : BaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher), FullpageAdAdapter {

    abstract fun showAd(activity: Activity)

    override fun showNewAd(activity: Activity, adAdapterShowCallback: AdAdapterShowCallback) {
        // Set before showAd is posted, so events fired while the ad shows, reward included, reach
        // this callback.
        adAdapterCallbackDispatcher.showCallback = adAdapterShowCallback
        taskExecutorService.executeTaskOnMainThread { showAd(activity) }
    }

    override fun invokeAdShownCallback() {
        super.invokeAdShownCallback()
        invokeAdRevenue()
    }
}
