package com.elvelin.inventory.navidad.core.storage

import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import java.math.BigDecimal

/** Holds the ads ready to show, handed over by the yield optimizer. */
interface AdStorageController {
    /** Keeps [adapter]'s ad as READY at [price] (eCPM); [onConsumed] runs once when a show takes it. */
    fun storeReadyAd(adapter: AdAdapter, price: BigDecimal, onConsumed: () -> Unit)

    /** Drops [adapter]'s ad, which may no longer be shown. */
    fun removeAd(adapter: AdAdapter)

    /** The stored ads, in the order they came. */
    fun getStorage(): List<AdUnitResult?>?

    /** The ads of [adProviderId] failed: they expire and leave the storage. */
    fun expireAdResultForSelection(otherAdapterFailReason: Int, adProviderId: String)
}
