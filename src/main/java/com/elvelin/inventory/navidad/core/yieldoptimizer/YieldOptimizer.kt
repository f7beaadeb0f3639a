/*
 * Declares the contract for running an ad selection for one ad unit and for feeding back revenue,
 * show, close, show-request and external-loss events, most of them keyed by the ad provider's id.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer

import android.app.Activity
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.core.common.AdSelectorResults
import com.elvelin.inventory.navidad.core.selection.PublisherAdConfig
import com.elvelin.inventory.navidad.core.selection.context.SelectorControllerContext
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.YieldOptimizerConfig
import com.elvelin.inventory.navidad.o7.config.AdUnit
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import java.math.BigDecimal

/**
 * Manages pricing and selection of the best-loaded ad.
 */
interface YieldOptimizer {

    /**
     * Suspends until selection finishes and returns its AdSelectorResults, using the activity,
     * configs, storage controller and app services the caller passes in.
     */
    suspend fun startSelection(
        activity: Activity,
        adUnit: AdUnit,
        config: YieldOptimizerConfig,
        adUnitConfig: NavidAdConfig.AdUnitConfig,
        publisherAdConfig: PublisherAdConfig,
        adStorageController: AdStorageController,
        appServices: AppServices,
        selectorControllerContext: SelectorControllerContext,
    ): AdSelectorResults

    /**
     * Revenue arrives as a BigDecimal, so amounts keep exact decimal precision.
     */
    fun notifyAdRevenue(adProviderId: String, revenue: BigDecimal)

    fun notifyAdShown(adProviderId: String)

    /**
     * The onProcessed default does nothing, so callers that ignore the Boolean result may omit it.
     */
    fun notifyAdClosed(adProviderId: String, onProcessed: (Boolean) -> Unit = {})

    /** Notifies that showing an ad was requested. */
    fun notifyShowRequested()

    /** Notifies that the impression was lost to an external bidder at [price]. */
    fun notifyLossToExternal(price: BigDecimal?)

    /**
     * Registers the observer of the best loaded ad.
     */
    fun setBestLoadedAdObserver(observer: BestLoadedAdObserver)
}
