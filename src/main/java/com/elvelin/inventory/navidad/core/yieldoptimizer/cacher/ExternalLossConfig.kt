package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import com.elvelin.inventory.navidad.core.yieldoptimizer.YoLog

/**
 * Reaction to a bid that beats a cached ad.
 *
 * @param minFreeCacheSlots target number of free slots after the eviction, clamped to
 * `capacity - 1`. Zero disables the eviction, defaults to one.
 * @param floorFactor multiplier applied to a losing bid before adopting it as floor. Must be
 * finite and positive, otherwise `1.05` is used. Defaults to `1.05`.
 */
data class ExternalLossConfig(
    val minFreeCacheSlots: Int = DEFAULT_MIN_FREE_CACHE_SLOTS,
    val floorFactor: Double = DEFAULT_FLOOR_FACTOR,
) {
    /**
     * Resolves [minFreeCacheSlots] against [capacity]. A free-slot target above `capacity - 1`
     * shrinks to what such a cache can free, and this is logged.
     */
    fun resolveMinFreeCacheSlots(capacity: Int): Int {
        // A cache of capacity 1 or less has no slot it can free. Capacity 4 allows at most 3 free
        // slots.
        val maxReachable = (capacity - 1).coerceAtLeast(0)
        // A too-large target is shrunk and only logged at debug level, never rejected. A target of
        // 5 with capacity 3 resolves to 2.
        if (minFreeCacheSlots > maxReachable) {
            YoLog.d(
                LOG_COMPONENT,
                "minFreeCacheSlots $minFreeCacheSlots above what a $capacity-slot cache can " +
                    "free, using $maxReachable",
            )
            return maxReachable
        }
        // A negative target becomes 0, which disables the eviction.
        return minFreeCacheSlots.coerceAtLeast(0)
    }

    /** [floorFactor] or the default when it cannot scale a price. */
    fun resolveFloorFactor(): Double {
        // NaN fails every comparison, so `<= 0.0` alone would let it through. A zero or negative
        // factor would wipe out a price or flip its sign.
        if (floorFactor.isInfinite() || floorFactor.isNaN() || floorFactor <= 0.0) {
            // Fall back to the default instead of failing, but report the bad value
            YoLog.e(
                LOG_COMPONENT,
                "floorFactor $floorFactor cannot scale a price, using $DEFAULT_FLOOR_FACTOR",
            )
            return DEFAULT_FLOOR_FACTOR
        }
        return floorFactor
    }

    companion object {
        /** Default for [minFreeCacheSlots]. */
        const val DEFAULT_MIN_FREE_CACHE_SLOTS = 1

        /** Default for [floorFactor]. */
        const val DEFAULT_FLOOR_FACTOR = 1.05

        private const val LOG_COMPONENT = "ExternalLossConfig"
    }
}
