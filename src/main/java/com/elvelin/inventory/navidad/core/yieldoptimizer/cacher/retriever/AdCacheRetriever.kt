package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.retriever

import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.CachedAd

/** Picks the ad to offer from the cache. */
internal interface AdCacheRetriever {
    fun pickAd(cache: List<CachedAd>): CachedAd?
}

/** Offers the highest-priced ad. */
internal class SimpleRetriever : AdCacheRetriever {
    override fun pickAd(cache: List<CachedAd>): CachedAd? = cache.maxByOrNull { it.effectivePrice() }
}
