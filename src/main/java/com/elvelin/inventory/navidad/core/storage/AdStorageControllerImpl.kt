package com.elvelin.inventory.navidad.core.storage

import android.os.SystemClock
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import java.math.BigDecimal

/** The stored ads of [adUnit]; shows take the best-priced READY one. Thread-safe. */
open class AdStorageControllerImpl(val adUnit: AdUnits) : AdStorageController {
    private val results = mutableListOf<AdUnitResult>()

    override fun storeReadyAd(adapter: AdAdapter, price: BigDecimal, onConsumed: () -> Unit) = synchronized(results) {
        if (results.none { it.adAdapter === adapter }) {
            adapter.requestContext?.adStoredTimestamp = SystemClock.elapsedRealtime()
            results += AdUnitResult(adapter, price, onConsumed)
        }
    }

    override fun removeAd(adapter: AdAdapter) = synchronized(results) {
        results.removeAll { it.adAdapter === adapter }
        Unit
    }

    override fun getStorage(): List<AdUnitResult?> = synchronized(results) { results.toList() }

    override fun expireAdResultForSelection(otherAdapterFailReason: Int, adProviderId: String) = synchronized(results) {
        results.filter { it.adAdapter.adProviderId == adProviderId }.forEach {
            it.state = AdUnitResultStates.EXPIRED
            results.remove(it)
        }
    }

    /** For a show, the best-priced READY ad; else the ad a show took last, or a READY one when none was shown. */
    fun retrieveAdUnitResult(isShow: Boolean): AdUnitResult? = synchronized(results) {
        val ready = results.filter { it.state == AdUnitResultStates.READY }
        if (isShow) ready.maxByOrNull { it.price } else results.lastOrNull { it.state != AdUnitResultStates.READY } ?: ready.firstOrNull()
    }

    /** A result in a state its adapter counts as invalid leaves the storage. */
    fun onUpdateAdUnitResult(adUnitResult: AdUnitResult) = synchronized(results) {
        if (adUnitResult.state in adUnitResult.adAdapter.storageLoadInvalidStates) results.remove(adUnitResult)
        Unit
    }

    /** [adAdapter]'s shown ad was closed: it completes and leaves the storage. */
    fun dismiss(adAdapter: AdAdapter) {
        val result = synchronized(results) { results.firstOrNull { it.adAdapter === adAdapter }?.also { results.remove(it) } }
        result?.state = AdUnitResultStates.COMPLETED
        fireDismissedEvent(adAdapter, result?.consumedAtMillis ?: 0)
    }

    /** Told of each closed ad and when it was shown; the base reports nothing. */
    open fun fireDismissedEvent(adAdapter: AdAdapter?, adShownTime: Long) = Unit
}
