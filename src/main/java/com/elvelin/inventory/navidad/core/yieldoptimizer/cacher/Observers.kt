package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import java.math.BigDecimal

/** Told of the best cached ad at its [price] (eCPM); [onConsumed] is called when it is taken for a show. */
internal fun interface CachedAdObserver {
    fun onAdCached(adapter: AdAdapter, price: BigDecimal, onConsumed: () -> Unit)
}

/** Told of a cached ad dropped at [ageMillis] because it expired. */
internal fun interface PurgedAdObserver {
    fun onAdPurged(adapter: AdAdapter, ageMillis: Long)
}
