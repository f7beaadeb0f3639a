package com.elvelin.inventory.navidad.core.display

import android.app.Activity
import com.elvelin.inventory.api.O7AdsShowCallback
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.core.storage.AdStorageControllerImpl
import com.elvelin.inventory.navidad.core.storage.AdUnitResult
import java.math.BigDecimal
import java.util.concurrent.ConcurrentHashMap

/** Follows the shows of a unit's ads: what the unit's selection learns from them. */
interface AdShowLifecycleListener {
    fun onFullpageAdShowRequested()
    fun onFullpageAdShown(adProviderId: String)

    /** A view ad (e.g. an MREC) went on screen. */
    fun onAdDisplayed(adProviderId: String)

    /** The ad could not be shown; [onResult] is told whether to retry with another. */
    fun onAdShowFailed(adProviderId: String, onResult: (attemptRetry: Boolean) -> Unit)

    /** The shown ad was closed. */
    fun onAdClosed(adProviderId: String)

    /** The shown ad earned [revenue] (raw, per impression). */
    fun onAdRevenue(adProviderId: String, revenue: BigDecimal)
}

/** Shows the full-screen ads of [adUnit]. */
interface FullpageAdDisplayController {
    val adUnit: AdUnits
    fun show(activity: Activity, o7AdsShowCallback: O7AdsShowCallback?)
    fun setAdShowLifecycleListener(listener: AdShowLifecycleListener)
}

/** Told when a stored ad changed state. */
interface AdUnitResultProcessor {
    fun onUpdateAdUnitResult(adUnit: AdUnits, adUnitResult: AdUnitResult)
}

/** The storages of the ad units, where the display controllers find their ads. */
class AdDisplayRegistry : AdUnitResultProcessor {
    private val storages = ConcurrentHashMap<AdUnits, AdStorageControllerImpl>()

    fun register(storage: AdStorageControllerImpl) {
        storages[storage.adUnit] = storage
    }

    fun storageOf(adUnit: AdUnits): AdStorageControllerImpl? = storages[adUnit]

    override fun onUpdateAdUnitResult(adUnit: AdUnits, adUnitResult: AdUnitResult) {
        storageOf(adUnit)?.onUpdateAdUnitResult(adUnitResult)
    }
}
