package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import java.math.BigDecimal

/**
 * Observer notified when the cache discards a previously ready ad that is no longer
 * usable. Provides the adapter and the price it was priced at plus the age
 * it had accumulated.
 *
 * Implementations should be lightweight and offload heavy work to their own scope.
 *
 * @see AdCacher
 */
fun interface DiscardedAdObserver {
    /**
     * Called when a ready ad is discarded from cache without being shown.
     *
     * @param adapter adapter that held the discarded ad.
     * @param externalPrice [BigDecimal] price in the external floor-cache frame the ad had at
     * discard, or `null` when none is known.
     * @param ageMillis wall-clock difference between discard time and cache-insertion time.
     */
    fun onAdDiscarded(adapter: AdAdapter, externalPrice: BigDecimal?, ageMillis: Long)
}
