package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.events.types.AdInfo
import com.elvelin.inventory.navidad.core.pricediscovery.AdCall
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscoveryContext
import com.elvelin.inventory.navidad.core.pricediscovery.toLogString
import java.math.BigDecimal

/**
 * State container for ad calls taken from the pool.
 *
 * Tracks three states:
 * - pending: ad request leased but not yet filled
 * - cached: ad loaded but not yet shown
 * - shown: ad has been shown
 */
internal class AdCacheStore(private var pool: List<AdCall>) {

    /**
     * An ad call moves from pending to cached to shown. The checks in acquire keep each id in at
     * most one list, and an id that is still shown is never leased again.
     */
    private val pending = mutableListOf<ActiveAdCall>()
    private val cached = mutableListOf<CachedAd>()
    private val shown = mutableListOf<CachedAd>()

    /** Requested prices of filled ads, recorded at [cacheAd] time. */
    private val filledRequestedPrices = mutableMapOf<String, BigDecimal>()

    /** Ids of filled ads whose adapter was a priority ad, recorded at [cacheAd] time. */
    private val filledPriorityIds = mutableSetOf<String>()

    /**
     * Pending, cached and shown are left untouched. A leased id missing from the new pool is still
     * reported as leased by toPriceDiscoveryContext.
     */
    fun updatePool(newPool: List<AdCall>) {
        pool = newPool
    }

    val pendingSize: Int get() = pending.size
    val cachedSize: Int get() = cached.size
    val isCacheEmpty: Boolean get() = cached.isEmpty()

    fun isPending(adCallId: String): Boolean = pending.any { it.adCall.id == adCallId }
    /**
     * Matches by reference (===), not by equals, so two equal adapters are told apart.
     */
    fun isPendingByIdentity(adapter: AdAdapter): Boolean = pending.any { it.adapter === adapter }
    fun isCached(adCallId: String): Boolean = cached.any { it.adCall.id == adCallId }
    fun isShown(adCallId: String): Boolean = shown.any { it.adCall.id == adCallId }

    /**
     * Returns a copy, so later changes to the cache don't show up in the caller's list.
     */
    val cachedSnapshot: List<CachedAd> get() = cached.toList()

    fun cachedSummary(): String =
        cached.joinToString(prefix = "[", postfix = "]") {
            val name = it.adapter.adInfo.adNetworkName ?: it.adapter.adNetworkName
            "(id=${it.adCall.id}, fillPrice=${it.fillPrice.toLogString()}, effectivePrice=${it.effectivePrice().toLogString()}, network=$name)"
        }

    // -------------------------------------------------------------------------
    // Cache-fill operations
    // -------------------------------------------------------------------------

    fun acquire(call: ActiveAdCall) {
        // Any failed check throws IllegalStateException. The order only decides which message is
        // reported.
        check(pool.any { it.id == call.adCall.id }) {
            "Cannot acquire ${call.adCall.id}: not in pool"
        }
        check(!isPending(call.adCall.id)) {
            "Cannot acquire ${call.adCall.id}: already pending"
        }
        check(!isCached(call.adCall.id)) {
            "Cannot acquire ${call.adCall.id}: already cached"
        }
        check(!isShown(call.adCall.id)) {
            "Cannot acquire ${call.adCall.id}: already shown"
        }
        pending.add(call)
    }

    /**
     * Only pending calls can be released. Returns null for ids that are cached, shown or unknown.
     */
    fun release(adCallId: String): ActiveAdCall? {
        val index = pending.indexOfFirst { it.adCall.id == adCallId }
        return if (index >= 0) pending.removeAt(index) else null
    }

    /**
     * Returns null with no changes when the id isn't pending, for example after release.
     */
    fun cacheAd(adCallId: String, adInfo: AdInfo, fillPrice: BigDecimal?, cachedAtMillis: Long): CachedAd? {
        val index = pending.indexOfFirst { it.adCall.id == adCallId }
        if (index < 0) return null

        val active = pending.removeAt(index)
        val isPriority = active.adapter.isPriorityAd()
        val cachedAd = CachedAd(
            adCall = active.adCall,
            requestedPrice = active.requestedPrice,
            fillPrice = fillPrice,
            adInfo = adInfo,
            adapter = active.adapter,
            cachedAtMillis = cachedAtMillis,
            isPriorityAd = isPriority,
        )
        cached.add(cachedAd)

        filledRequestedPrices[adCallId] = active.requestedPrice
        // The removal keeps the set accurate when an id is later refilled by a non-priority
        // adapter.
        if (isPriority) filledPriorityIds.add(adCallId) else filledPriorityIds.remove(adCallId)

        return cachedAd
    }

    /**
     * Returns the requested price recorded when the ad was filled, or null if none was recorded.
     */
    fun requestedPriceForFilled(adCallId: String): BigDecimal? = filledRequestedPrices[adCallId]

    /**
     * Returns true if the ad was filled by a priority adapter.
     */
    fun isFilledPriority(adCallId: String): Boolean = filledPriorityIds.contains(adCallId)

    /**
     * Clears only the cached entry. The recorded requested price and priority flag remain.
     */
    fun cacheRemove(adCallId: String): CachedAd? {
        val index = cached.indexOfFirst { it.adCall.id == adCallId }
        return if (index >= 0) cached.removeAt(index) else null
    }

    // -------------------------------------------------------------------------
    // Shown operations
    // -------------------------------------------------------------------------

    /** Transition an ad from cached to shown. Returns null if not found in cached. */
    fun markShown(adCallId: String): CachedAd? {
        val index = cached.indexOfFirst { it.adCall.id == adCallId }
        if (index < 0) return null
        val ad = cached.removeAt(index)
        shown.add(ad)
        return ad
    }

    /** Remove from shown list. Returns null if not found. */
    fun shownRemove(adCallId: String): CachedAd? {
        val index = shown.indexOfFirst { it.adCall.id == adCallId }
        return if (index >= 0) shown.removeAt(index) else null
    }

    // -------------------------------------------------------------------------
    // Price Discovery Context
    // -------------------------------------------------------------------------

    fun toPriceDiscoveryContext(): PriceDiscoveryContext {
        // Every leased id, whatever its state, is kept out of the free list. For example, with
        // pool {a,b,c}, a pending and b shown, the free list is [c] and the leased list is [a, b].
        val leasedIds = (pending.map { it.adCall.id } +
                cached.map { it.adCall.id } +
                shown.map { it.adCall.id }).toSet()

        // The third list holds effective prices of cached ads only, in cache order.
        return PriceDiscoveryContext(
            pool.filter { it.id !in leasedIds },
            pending.map { it.adCall } +
                    cached.map { it.adCall } +
                    shown.map { it.adCall },
            cached.map { it.effectivePrice() },
        )
    }

    // -------------------------------------------------------------------------
    // Snapshot accessors
    // -------------------------------------------------------------------------

    fun pendingSnapshot(): List<ActiveAdCall> = pending.toList()
}
