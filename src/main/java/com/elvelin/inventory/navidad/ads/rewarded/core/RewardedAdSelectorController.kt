/*
 * Declares the rewarded selector type and its implementation. The implementation adds no behaviour
 * of its own and passes every argument unchanged to AdSelectorControllerImpl. That includes
 * adUnitConfig, a suspend lookup of a unit's configuration that may return null.
 */
package com.elvelin.inventory.navidad.ads.rewarded.core

import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.core.common.AppLifecycleProvider
import com.elvelin.inventory.navidad.core.selection.AdSelectorController
import com.elvelin.inventory.navidad.core.selection.AdSelectorControllerImpl
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.core.yieldoptimizer.YieldOptimizer
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig

/** The selector of a rewarded unit. */
interface RewardedAdSelectorController : AdSelectorController

/**
 * Extends the shared implementation and also implements RewardedAdSelectorController, so it can be
 * passed wherever either type is asked for.
 */
class RewardedAdSelectorControllerImpl(
    adUnit: AdUnits,
    yieldOptimizer: YieldOptimizer,
    adStorageController: AdStorageController,
    appServices: AppServices,
    appLifecycleProvider: AppLifecycleProvider,
    adUnitConfig: suspend (AdUnits) -> NavidAdConfig.AdUnitConfig?,
) : AdSelectorControllerImpl(adUnit, yieldOptimizer, adStorageController, appServices, appLifecycleProvider, adUnitConfig),
    RewardedAdSelectorController
