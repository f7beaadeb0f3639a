/*
 * Connects an ad unit's load requests to its yield optimizer. A selection looks up the unit's
 * config, builds a PublisherAdConfig from the custom parameters last set, runs the optimizer and
 * turns its result into one load callback. The activity and custom parameters live in volatile
 * fields that setActivity and setCustomParameters replace and later selections read. Show, close,
 * revenue and loss events go straight to the optimizer, and a failed show first expires the ad in
 * storage.
 */
package com.elvelin.inventory.navidad.core.selection

import android.app.Activity
import androidx.lifecycle.Lifecycle
import com.elvelin.inventory.api.AdCallbackParams
import com.elvelin.inventory.api.O7AdsLoadCallback
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.core.common.AdSelectorResults
import com.elvelin.inventory.navidad.core.common.AppLifecycleProvider
import com.elvelin.inventory.navidad.core.selection.context.SelectorControllerContext
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.core.yieldoptimizer.BestLoadedAdObserver
import com.elvelin.inventory.navidad.core.yieldoptimizer.YieldOptimizer
import com.elvelin.inventory.navidad.core.yieldoptimizer.getFloorPrice
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import com.elvelin.sirius.api.LoadError
import java.lang.ref.WeakReference
import java.math.BigDecimal
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Runs the selections of [adUnit] through its [yieldOptimizer], with the unit's part of the config
 * that [adUnitConfig] gives (null when there is none), and tells the optimizer how its ads fare.
 */
open class AdSelectorControllerImpl(
    private val adUnit: AdUnits,
    private val yieldOptimizer: YieldOptimizer,
    private val adStorageController: AdStorageController,
    private val appServices: AppServices,
    private val appLifecycleProvider: AppLifecycleProvider,
    private val adUnitConfig: suspend (AdUnits) -> NavidAdConfig.AdUnitConfig?,
) : AdSelectorController {

    /**
     * Held weakly so a finished activity is not kept alive; once it is gone, the activity passed
     * in is used instead.
     */
    @Volatile private var activity = WeakReference<Activity>(null)
    @Volatile private var customParameters: Map<String, Any?>? = null

    /** What the next selections pass along, e.g. a banner's size. */
    @Volatile var selectorControllerContext = SelectorControllerContext()

    override suspend fun startSelection(activity: Activity, o7AdsLoadCallback: O7AdsLoadCallback) {
        // Without a config the load fails at once with NOT_INITIALIZED, and the optimizer is never
        // called.
        val config = adUnitConfig(adUnit)
            ?: return o7AdsLoadCallback.onAdLoadFailed(SiriusError(mapOf("message" to "no config for $adUnit"), loadError = LoadError.NOT_INITIALIZED))
        // Read once, so the floor and the parameters passed along come from the same map, even if
        // setCustomParameters runs meanwhile.
        val parameters = customParameters
        val result = yieldOptimizer.startSelection(
            activity,
            adUnit,
            config.yieldOptimizer,
            config,
            PublisherAdConfig(parameters.getFloorPrice(), parameters),
            adStorageController,
            appServices,
            selectorControllerContext,
        )
        // A failure without a message is reported with an empty map.
        when (result) {
            is AdSelectorResults.Loaded -> o7AdsLoadCallback.onAdLoaded(result.adInfo, AdCallbackParams.from(result.adAdapter))
            is AdSelectorResults.Failed -> o7AdsLoadCallback.onAdLoadFailed(
                SiriusError(result.message?.let { mapOf("message" to it) }.orEmpty(), loadError = result.reason),
            )
        }
    }

    /** Waits for the app to be started; the selection then runs in the latest activity given. */
    override suspend fun startSelectionWhenAppInStartedState(activity: Activity, o7AdsLoadCallback: O7AdsLoadCallback) {
        // If the app is not started, this suspends until the next ON_START; first stops collecting
        // after that event.
        if (!appLifecycleProvider.isStarted()) appLifecycleProvider.events.first { it == Lifecycle.Event.ON_START }
        // The activity from setActivity wins, since the app may have moved to another activity
        // while this waited.
        startSelection(this.activity.get() ?: activity, o7AdsLoadCallback)
    }

    /**
     * runBlocking holds the calling thread until the selection and its callback are done.
     */
    @Deprecated("Legacy unit test support. Remove usage wherever  possible.", replaceWith = ReplaceWith("startSelection()"))
    override fun startSelectionBlocking(activity: Activity, o7AdsLoadCallback: O7AdsLoadCallback) =
        runBlocking { startSelection(activity, o7AdsLoadCallback) }

    override fun setCustomParameters(customParameters: Map<String, Any?>?) {
        this.customParameters = customParameters
    }

    override fun setActivity(activity: Activity) {
        this.activity = WeakReference(activity)
    }

    override fun notifyLossToExternal(price: BigDecimal?) = yieldOptimizer.notifyLossToExternal(price)

    /**
     * A null observer becomes a no-op, so the optimizer always holds one.
     */
    override fun setBestLoadedAdObserver(observer: BestLoadedAdObserver?) =
        yieldOptimizer.setBestLoadedAdObserver(observer ?: BestLoadedAdObserver {})

    override fun onFullpageAdShowRequested() = yieldOptimizer.notifyShowRequested()

    /**
     * A full-page show and a displayed ad are reported the same way.
     */
    override fun onFullpageAdShown(adProviderId: String) = yieldOptimizer.notifyAdShown(adProviderId)

    override fun onAdDisplayed(adProviderId: String) = yieldOptimizer.notifyAdShown(adProviderId)

    /** The failed ad's call is freed; a retry is worth it when another ad is ready. */
    override fun onAdShowFailed(adProviderId: String, onResult: (attemptRetry: Boolean) -> Unit) {
        // The failed provider's ads leave storage before the optimizer hears of it.
        adStorageController.expireAdResultForSelection(otherAdapterFailReason = 0, adProviderId = adProviderId)
        // The optimizer decides whether to retry and answers through onResult.
        yieldOptimizer.notifyAdClosed(adProviderId, onResult)
    }

    override fun onAdClosed(adProviderId: String) = yieldOptimizer.notifyAdClosed(adProviderId)

    override fun onAdRevenue(adProviderId: String, revenue: BigDecimal) = yieldOptimizer.notifyAdRevenue(adProviderId, revenue)
}
