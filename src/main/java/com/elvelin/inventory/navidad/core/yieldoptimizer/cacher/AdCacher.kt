package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.common.AppLifecycleProvider
import com.elvelin.inventory.navidad.core.events.types.AdInfo
import com.elvelin.inventory.navidad.core.pricediscovery.AdCall
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallOutputExt
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallResult
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallType
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscovery
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscoveryContext
import com.elvelin.inventory.navidad.core.pricediscovery.rawToEcpm
import com.elvelin.inventory.navidad.core.pricediscovery.toLogString
import com.elvelin.inventory.navidad.core.yieldoptimizer.BestLoadedAdObserver
import com.elvelin.inventory.navidad.core.yieldoptimizer.Fuzzer
import com.elvelin.inventory.navidad.core.yieldoptimizer.YoLog
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.retriever.AdCacheRetriever
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.retriever.SimpleRetriever
import com.elvelin.inventory.navidad.core.yieldoptimizer.toLogString
import com.elvelin.inventory.navidad.core.yieldoptimizer.toPreciseLogString
import java.math.BigDecimal
import java.util.UUID
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Per-ad-unit coordinator. Owns the cache, orchestrates loads, manages the callback contract.
 *
 * All state changes happen inside the actor's channel loop.
 */
internal class AdCacher internal constructor(
    private var configuration: CacherConfiguration,
    private var priceDiscovery: PriceDiscovery,
    private val adLoader: AdLoader,
    private val appLifecycleProvider: AppLifecycleProvider,
    private var adapterFactories: Map<String, () -> AdAdapter?>,
    private val retriever: AdCacheRetriever = SimpleRetriever(),
    private val cachedAdObserver: CachedAdObserver = CachedAdObserver { _, _, _ -> },
    private val purgedAdObserver: PurgedAdObserver = PurgedAdObserver { _, _ -> },
    private val discardedAdObserver: DiscardedAdObserver = DiscardedAdObserver { _, _, _ -> },
    private val bestLoadedAdObserver: BestLoadedAdObserver = BestLoadedAdObserver { _ -> },
    /** Monotonic clock. Default [SystemClock.elapsedRealtime]. */
    private val now: () -> Long = { SystemClock.elapsedRealtime() },
    parentScope: CoroutineScope,
    mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    /** Optional ad unit, included in log output and used to detect full-page ad units. */
    adUnit: AdUnits? = null,
    /** Persistence for the timeout-grace EMA, or null. */
    timeoutGraceEmaStore: TimeoutGraceEma.Store? = null,
) {
    // These are the first 8 characters of a random UUID, so two cacher instances are not
    // guaranteed distinct ids.
    internal val id = UUID.randomUUID().toString().take(8)
    private val logId = if (adUnit != null) "id=$id, adUnit=$adUnit" else "id=$id"

    /**
     * Whether the ad unit is full-page (interstitial, rewarded, splash or hot splash).
     * A null [adUnit] counts as not full-page.
     */
    private val isFullpageAdUnit = adUnit?.type?.isAnyOf(AdTypes.INTERSTITIAL, AdTypes.REWARDED, AdTypes.SPLASH, AdTypes.HOT_SPLASH) ?: false

    // SupervisorJob keeps one failing child from cancelling the actor loop or the timers.
    // Cancelling the parent job still cancels this scope.
    private val scope = CoroutineScope(parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext[Job]))
    // An unlimited channel means trySend fails only after close. Every public method returns
    // before its message is handled.
    internal val channel = Channel<CacherMessage>(capacity = Channel.UNLIMITED)

    /** Cache state — single source of truth. Only mutated from Actor. */
    private val store = AdCacheStore(configuration.adCalls)

    /** Holds the consumer callback. Callback operations dispatched on the main dispatcher. */
    private val callbackHandler = CallbackHandler(
        scope = scope,
        dispatcher = mainDispatcher,
        channel = channel,
        logId = logId,
    )

    private var state: CacherState = CacherState.Initialized

    // The keys are ad call ids, so at most one timeout and one expiry timer run per id.
    private val adCallTimeoutJobs = mutableMapOf<String, Job>() // adCallID → Actor-owned job
    private val expiryTimerJobs = mutableMapOf<String, Job>() // adCallID → Actor-owned expiry timer
    private var graceTimerJob: Job? = null // Actor-owned grace timer

    /**
     * Collects app lifecycle events into [CacherMessage.ForegroundChanged] messages.
     * Cancelled on shutdown.
     */
    private var lifecycleJob: Job? = null

    /** Ad call ID last reported to [bestLoadedAdObserver], used to skip duplicate reports. */
    private var lastBestAdCallId: String? = null

    /** Consecutive no-fills whose requested price was at or below the no-fill epsilon. */
    private var noFillStreakSmall = 0

    /** Consecutive no-fills regardless of requested price. */
    private var noFillStreakGeneric = 0

    /** Floor of the last [load] call, zero when none was given. */
    private var lastFloorPrice: BigDecimal = BigDecimal.ZERO

    /**
     * The raw floor the app passed to [load]. Null until the first [load] call, or when
     * no floor was given. Used by the below-floor checks.
     */
    private var publisherFloorPrice: BigDecimal? = null

    /**
     * The last load error, cleared by every successful load. Reported to a parked callback
     * when the no-fill streaks are exhausted.
     */
    private var lastLoadError: A11AdLoadError? = null

    /** Whether the app is in the foreground. Loads only start while true. */
    private var isForeground = appLifecycleProvider.isStarted()

    /** Learns the show interval and derives the grace period from it. Only used from the actor. */
    private val timeoutGraceEma = TimeoutGraceEma(now, timeoutGraceEmaStore)

    /** True once [shutdown] was handled. Actor-owned. */
    private var shuttingDown = false

    init {
        logInternal(
            "init: $logId, adCalls=${configuration.adCalls.size}, " +
                "capacity=${configuration.adCacheCapacity}, maxConcurrent=${configuration.maxConcurrentAdCalls}, " +
                "timeoutGrace=${configuration.timeoutGrace.toLogString()}, " +
                "timeoutGraceSigma=${configuration.timeoutGraceSigma}, " +
                "timeoutGraceEmaFactor=${configuration.timeoutGraceEmaFactor}, " +
                "timeoutGraceEmaAlpha=${configuration.timeoutGraceEmaAlpha}, " +
                "timeoutGraceEmaMax=${configuration.timeoutGraceEmaMax.toLogString()}, " +
                "notificationTimeout=${configuration.notificationTimeout.toLogString()}, " +
                "noFill=${configuration.noFill}, updateOn=${configuration.updateOn}, " +
                "minFreeCacheSlots=${configuration.minFreeCacheSlots}, " +
                "externalLossFloorFactor=${configuration.externalLossFloorFactor}, " +
                "floorLoss=${configuration.floorLoss}"
        )

        // All state is mutated in this single loop. The loop ends when handleShutdown closes the
        // channel.
        scope.launch {
            for (msg in channel) {
                handle(msg)
                // Report the best cached ad whenever it changed.
                notifyBestLoadedAdIfChanged()
            }
        }
        lifecycleJob = scope.launch {
            // Lifecycle events become messages so isForeground is only changed inside the actor.
            appLifecycleProvider.events.collect { event ->
                when (event) {
                    Lifecycle.Event.ON_START -> channel.trySend(CacherMessage.ForegroundChanged(true))
                    Lifecycle.Event.ON_STOP -> channel.trySend(CacherMessage.ForegroundChanged(false))
                    else -> {}
                }
            }
        }
    }

    // ===== Public API =====

    /**
     * Loads an ad. A cached ad, if any, is delivered right away unless a floor loss holds it back;
     * a priority ad is always delivered. Then a new load is started.
     *
     * @param floorPrice Minimum acceptable eCPM, or null.
     * @param callback Notified with the result.
     */
    fun load(floorPrice: BigDecimal?, callback: AdLoadCallback) {
        logInternal("load: $logId, floorPrice=${floorPrice.toLogString()}, callbackTimeout=${configuration.notificationTimeout.toLogString()}")
        // After shutdown the message is silently dropped.
        channel.trySend(CacherMessage.Load(floorPrice, callback))
    }

    /**
     * Tears down a single ad call: cancels an in-flight load and removes a cached or shown ad.
     *
     * @param adCallId the ad call to deactivate.
     * @param onProcessed called once the actor has handled the deactivation, with whether
     *   another cached ad is available.
     */
    fun deactivateAdCall(adCallId: String, onProcessed: (hasCachedAdReady: Boolean) -> Unit = {}) {
        logInternal("deactivateAdCall: $logId, adCallID=$adCallId")
        channel.trySend(CacherMessage.Deactivate(adCallId, onProcessed))
    }

    /** Signals that an ad is about to be shown. Records a show interval for the timeout grace. */
    fun markShowRequested() {
        logInternal("markShowRequested: $logId")
        channel.trySend(CacherMessage.ShowRequested)
    }

    /**
     * Marks a cached ad as shown, freeing its slot in storage. No new load starts for it until
     * the ad is closed.
     */
    fun markAdShown(adCallId: String) {
        logInternal("markAdShown: $logId, adCallID=$adCallId")
        channel.trySend(CacherMessage.MarkShown(adCallId))
    }

    /**
     * Tells the cacher that an external source won at [price], or at an unknown price when null.
     * The loss is reported to price discovery, cached ads are evicted to free slots and loading
     * is woken up.
     */
    fun notifyLossToExternal(price: BigDecimal?) {
        logInternal("notifyLossToExternal: $logId, price=${price.toLogString()}")
        channel.trySend(CacherMessage.ExternalLoss(price))
    }

    /**
     * Reports revenue for a shown ad call. When updates on revenue are enabled, the revenue is
     * converted to an eCPM and reported to price discovery as a [AdCallResult.Fill].
     */
    fun markAdRevenue(adCallId: String, revenue: BigDecimal) {
        logInternal("markAdRevenue: $logId, adCallID=$adCallId, revenue=${revenue.toLogString()}")
        channel.trySend(CacherMessage.MarkRevenue(adCallId, revenue))
    }

    /**
     * Shuts down the cacher: cancels timers and the parked callback, cleans up in-flight loads
     * and closes the channel. Terminal — do not call [load] after this.
     */
    fun shutdown() {
        logInternal("shutdown: $logId")
        channel.trySend(CacherMessage.Shutdown)
    }

    /** Applies a new configuration, price discovery and adapter factories without recreating the cacher. */
    fun reconfigure(configuration: CacherConfiguration, priceDiscovery: PriceDiscovery, adapterFactories: Map<String, () -> AdAdapter?>) {
        logInternal("reconfigure: $logId")
        channel.trySend(CacherMessage.Reconfigure(configuration, priceDiscovery, adapterFactories))
    }

    // ===== Actor Handler =====

    private fun handle(msg: CacherMessage) {
        when (msg) {
            is CacherMessage.Load -> handleLoad(msg)
            is CacherMessage.Deactivate -> handleDeactivate(msg)
            is CacherMessage.ExternalLoss -> handleExternalLoss(msg)
            CacherMessage.ShowRequested -> recordShowInterval()
            is CacherMessage.MarkShown -> handleMarkShown(msg)
            is CacherMessage.CachedAdConsumed -> handleCachedAdConsumed(msg)
            is CacherMessage.MarkRevenue -> handleMarkRevenue(msg)
            is CacherMessage.LoadResult -> handleLoadResult(msg)
            is CacherMessage.Reconfigure -> handleReconfigure(msg)
            is CacherMessage.ForegroundChanged -> handleForegroundChanged(msg)
            CacherMessage.ExpiryCheck -> handleExpiryCheck()
            CacherMessage.GraceExpired -> handleGraceExpired()
            CacherMessage.NotificationTimeoutExpired -> handleNotificationTimeout()
            CacherMessage.Shutdown -> handleShutdown()
        }
    }

    private fun handleLoad(msg: CacherMessage.Load) {
        // Expired ads are purged first so they are never delivered to this callback.
        purgeExpired()

        // This is reset before handleFloorLoss, which may set it again for this load.
        holdCachedNotification = false
        // Two floors are kept. lastFloorPrice is zero when null and goes to price discovery and
        // rounding. publisherFloorPrice stays null, which turns off the below-floor checks and is
        // passed to the loader as is.
        lastFloorPrice = msg.floorPrice ?: BigDecimal.ZERO
        publisherFloorPrice = msg.floorPrice
        // A new load gets fresh no-fill streaks, so the no-fill gate in startNewLoad no longer
        // blocks it.
        noFillStreakSmall = 0
        noFillStreakGeneric = 0
        lastLoadError = null

        // Set up the callback contract.
        callbackHandler.start(msg.callback, configuration.notificationTimeout)

        // This must follow callbackHandler.start, because a floor loss can evict cached ads. The
        // pick below then sees the cache after the eviction.
        handleFloorLoss(msg.floorPrice)

        // Deliver a cached ad unless the floor loss holds it back. Priority ads are always delivered.
        pickAd(store.cachedSnapshot)?.let { cached ->
            if (!holdCachedNotification || cached.isPriorityAd) dispatchCachedAd(cached)
        }

        // Stop the grace timer if in progress. The probe is started immediately below instead.
        cancelGraceTimer()

        // LoadingGrace returns to Loading because the grace timer was cancelled just above.
        // Backgrounded is left for startNewLoad to re-evaluate.
        if (state == CacherState.Initialized || state == CacherState.Sleeping || state == CacherState.LoadingGrace) {
            state = CacherState.Loading
        }

        logInternal("load will startNewLoad: $logId")
        startNewLoad()
    }

    private fun handleDeactivate(msg: CacherMessage.Deactivate) {
        val released = store.release(msg.adCallId)
        val cached = store.cacheRemove(msg.adCallId)
        val shown = store.shownRemove(msg.adCallId)
        cancelExpiryTimer(msg.adCallId)
        if (released != null) {
            cancelAdCallTimeout(msg.adCallId)
            // Only a pending call has a running timeout, and only its adapter is cleaned up here.
            adLoader.cleanup(released.adapter)
        }
        if (released == null && cached == null && shown == null) {
            logInternal("deactivateAdCall: $logId, adCallID not found (possibly already consumed)")
        }

        // Pick the best remaining cached ad and deliver it if available.
        val next = pickAd(store.cachedSnapshot)
        // Storage is handed the best remaining ad, if any, after the removal.
        next?.let { pushCachedAdToStorage(it) }
        // onProcessed runs inside the actor loop, not on the main dispatcher.
        msg.onProcessed(next != null)

        logInternal("deactivateAdCall will startNewLoad: $logId")
        wakeAndLoad()
    }

    // Returns the number purged, which handleExpiryCheck uses to decide whether to wake.
    private fun purgeExpired(): Int {
        val nowMs = now()
        val expired = store.cachedSnapshot.filter { it.isExpired(nowMs) }
        for (ad in expired) {
            store.cacheRemove(ad.adCall.id)
            cancelExpiryTimer(ad.adCall.id)
            adLoader.cleanup(ad.adapter)
            val age = nowMs - ad.cachedAtMillis
            logInternal("adCachePurge: $logId, adCallID=${ad.adCall.id}, ageMs=$age, maxAge=${ad.adCall.maxAge.toLogString()}")
            purgedAdObserver.onAdPurged(ad.adapter, age)
        }
        return expired.size
    }

    private fun handleMarkShown(msg: CacherMessage.MarkShown) {
        // No wake follows because the shown ad holds loading until it is closed. Shown ads also no
        // longer expire.
        if (store.markShown(msg.adCallId) != null) {
            cancelExpiryTimer(msg.adCallId)
            logInternal("markAdShown: $logId, slot freed, not loading until close")
        } else {
            // The ad may already have been consumed.
            logInternal("markAdShown: $logId, adCallID=${msg.adCallId} not in cache (possibly already consumed), ignoring")
        }
    }

    private fun handleMarkRevenue(msg: CacherMessage.MarkRevenue) {
        if (!configuration.updateOn.updatesOnAdRevenue) {
            logInternal("markAdRevenue: $logId, adCallID=${msg.adCallId}, updateOn=${configuration.updateOn}, skipping PD update")
            return
        }

        // Priority ads are not reported to price discovery.
        if (store.isFilledPriority(msg.adCallId)) {
            logInternal("markAdRevenue: $logId, adCallID=${msg.adCallId} is a priority ad, skipping PD update")
            return
        }

        // Zero or negative revenue is reported as a fill without a price.
        val fillPriceEcpm: BigDecimal? = if (msg.revenue.signum() <= 0) null else msg.revenue.rawToEcpm()

        val requestedPrice = store.requestedPriceForFilled(msg.adCallId)
        if (requestedPrice == null) {
            logInternalE("markAdRevenue: $logId, adCallID=${msg.adCallId} has no recorded requested price, ignoring")
            return
        }

        logInternal(
            "markAdRevenue: $logId, adCallID=${msg.adCallId}, " +
                "requestedPrice=${requestedPrice.toLogString()}, revenueEcpm=${fillPriceEcpm.toLogString()}",
        )
        // Fill(null) for no revenue, not NoFill: the ad was shown.
        val cappedFillPrice = EcpmUpdateCap.capOrNull(fillPriceEcpm, configuration.ecpmUpdateCap, msg.adCallId, "revenue eCPM")
        cappedFillPriceLog("markAdRevenue", "fillPrice", fillPriceEcpm, cappedFillPrice, msg.adCallId, ECHOED_TO_PRICE_DISCOVERY)
        priceDiscovery.update(msg.adCallId, requestedPrice, AdCallResult.Fill(cappedFillPrice))
    }

    /**
     * Handles a loss to an external source: learns from the loss, then wakes loading unless no
     * load was seen yet.
     */
    private fun handleExternalLoss(msg: CacherMessage.ExternalLoss) {
        logInternal(
            "externalLoss: $logId, price=${msg.price.toLogString()}, state=$state, " +
                "minFreeCacheSlots=${configuration.minFreeCacheSlots}, " +
                "floorFactor=${configuration.externalLossFloorFactor}, cache=${store.cachedSummary()}",
        )
        // The loss is learned and evicted even before the first load. Only the wake is skipped.
        learnFromLoss(msg.price, consumed = true)
        if (state == CacherState.Initialized) {
            logInternal("externalLoss: $logId, no load seen yet, staying idle")
            return
        }
        logInternal("externalLoss will startNewLoad: $logId")
        wakeAndLoad()
    }

    /**
     * Reports a loss to price discovery, evicts cached ads down to the free-slot target and
     * resets the no-fill streaks. [consumed] tells whether the loss came with a show, which is
     * then recorded as a show interval.
     */
    private fun learnFromLoss(price: BigDecimal?, consumed: Boolean) {
        // Zero or negative is not a usable price.
        val report = price?.takeIf { it.signum() > 0 }
        // A price that was given but is zero or negative produces no reference. A null price still
        // goes to externalLossUpdate, which derives a price from the cache. Eviction below still
        // runs in both cases.
        val reference = if (price != null && report == null) {
            logInternalE("externalLoss: $logId, eCPM ${price.toLogString()} is not a usable price, nothing to report")
            null
        } else {
            // The reference is taken before eviction, so it is picked from the cache as it was
            // before the loss.
            externalLossUpdate(report)
        }
        evictForExternalLoss(report)
        if (consumed) {
            recordShowInterval()
        }
        if (reference == null) {
            logInternal("externalLoss: $logId, nothing to report to price discovery, evicting and waking only")
        } else {
            reportExternalLoss(reference)
        }
        // The no-fill gate in startNewLoad would otherwise keep the wake that follows from
        // starting loads.
        noFillStreakSmall = 0
        noFillStreakGeneric = 0
    }

    /**
     * Compares the load() floor with the highest cached non-priority ad and, depending on
     * [floorLossDecision], does nothing, holds the cached notification, or also reports the
     * floor as a loss to the external source.
     */
    private fun handleFloorLoss(floor: BigDecimal?) {
        if (!configuration.floorLoss.enabled) return

        val cached = store.cachedSnapshot
        val hasPriority = cached.any { it.isPriorityAd }
        val topCached = cached.filterNot { it.isPriorityAd }.maxByOrNull { it.effectivePrice() }?.effectivePrice()
        // Only a pending call requested at or above the floor counts as a probe that might beat
        // it.
        val probePending = floor != null && store.pendingSnapshot().any { it.requestedPrice >= floor }
        when (floorLossDecision(floor, topCached, hasPriority, probePending, configuration.floorLoss.skipWhileProbePending)) {
            FloorLoss.NONE -> {
                logInternal("floorLoss: $logId, floor=${floor.toLogString()} vs highest cached ${topCached.toLogString()}, nothing to do")
                return
            }

            FloorLoss.HOLD_ONLY -> {
                logInternal(
                    "floorLoss: $logId, floor=${floor.toLogString()} is above every cached ad (${topCached.toLogString()}) " +
                        "but a probe at or above it is in flight, holding the cached notification only",
                )
                // The hold is released by releaseHeldNotification once no probe is in flight, or
                // overridden by the notification timeout.
                holdCachedNotification = true
                return
            }

            FloorLoss.FIRE -> {}
        }
        logInternal(
            "floorLoss: $logId, floor=${floor.toLogString()} is above every cached ad (${topCached.toLogString()}), " +
                "treating it as a loss to the external source",
        )
        // consumed is false because a floor above the cache means no show happened. The floor is
        // passed as the external price, so eviction and the streak reset also apply.
        learnFromLoss(floor, consumed = false)
        holdCachedNotification = true
    }

    /**
     * Releases a cached notification held by [handleFloorLoss] once no probe is in flight,
     * delivering the best cached ad to a parked callback.
     */
    private fun releaseHeldNotification() {
        // This runs only from the startNewLoad branches that stop loading for background,
        // capacity, no-fill or no selection. It does not run from the priority, grace or
        // concurrency gates.
        if (!holdCachedNotification) return

        if (store.pendingSize > 0) {
            logInternal("releaseHeldNotification: $logId, held cached notification stays held, ${store.pendingSize} probe(s) in flight")
            return
        }

        // The hold is dropped even when no callback is parked, so a later load() starts without
        // it.
        holdCachedNotification = false
        if (callbackHandler.isPending) {
            val held = pickAd(store.cachedSnapshot)
            if (held == null) {
                logInternal("releaseHeldNotification: $logId, nothing cached any more, nothing to release")
                return
            }
            logInternal("releaseHeldNotification: $logId, parking with no probe in flight, reporting the held cached ad ${held.adCall.id} after all")
            dispatchCachedAd(held)
        }
    }

    /** Reports one external-loss update to price discovery as a fill, both prices capped. */
    private fun reportExternalLoss(reference: ExternalLossReference) {
        val cappedRequested = EcpmUpdateCap.cap(
            reference.requested,
            configuration.ecpmUpdateCap,
            reference.adCallId,
            "external-loss requested price",
        )
        val cappedPrice = EcpmUpdateCap.capOrNull(reference.price, configuration.ecpmUpdateCap, reference.adCallId, "external-loss price")
        logInternal(
            "externalLoss: $logId, reporting fill on ${reference.adCallId} at requested ${cappedRequested.toLogString()} " +
                "(price ${cappedPrice.toLogString()})",
        )
        priceDiscovery.update(reference.adCallId, cappedRequested, AdCallResult.Fill(cappedPrice))
    }

    /**
     * Picks the ad call to report an external loss against, or null when there is nothing to
     * report. The highest cached non-priority ad comes first; without one, the highest own price
     * below [externalPrice], and finally the first ad call against the publisher floor.
     */
    private fun externalLossUpdate(externalPrice: BigDecimal?): ExternalLossReference? {
        val cached = store.cachedSnapshot
        val topCached = cached.filterNot { it.isPriorityAd }.maxByOrNull { it.effectivePrice() }
        if (topCached != null) {
            val cachedCallId = topCached.adCall.id
            if (externalPrice != null) {
                val topPrice = topCached.effectivePrice()
                // At or below our cached ad is not a loss.
                if (externalPrice <= topPrice) {
                    logInternal(
                        "externalLoss: $logId, eCPM ${externalPrice.toLogString()} is not above our cached ad " +
                            "$cachedCallId at ${topPrice.toLogString()}, nothing to report",
                    )
                    return null
                }
                // The requested price reported is the cached ad's effective price, not its
                // requested price. For example, cached at 2.0 and external 3.0 gives (id, 2.0,
                // 3.0), while external 1.5 reports nothing.
                return ExternalLossReference(cachedCallId, topPrice, externalPrice)
            }
            // No external price: derive one from the cached ad's fill price, raised by the factor.
            val floorPrice = topCached.requestedPrice
            val fillPrice = topCached.fillPrice
            if (fillPrice != null) {
                val factor = configuration.externalLossFloorFactor.toBigDecimal()
                // For example, a fill at 2.0 with a factor of 1.2 reports the cached requested
                // price with a price of 2.4.
                return ExternalLossReference(cachedCallId, floorPrice, fillPrice.multiply(factor))
            }
            // Only a requested price, reported without a price.
            if (floorPrice.signum() > 0) return ExternalLossReference(cachedCallId, floorPrice, null)

            logInternal("externalLoss: $logId, highest cached ad $cachedCallId has neither price nor floor, nothing to report")
            return null
        }

        // Nothing cached.
        if (externalPrice == null) return null

        val ownPrices = configuration.adCalls.mapNotNull { call -> ownPriceOf(call)?.let { call.id to it } }

        // The highest own price below the external one.
        val contender = ownPrices.filter { (_, ours) -> ours < externalPrice }.maxByOrNull { it.second }
        if (contender != null) {
            val (contenderId, contenderPrice) = contender
            return ExternalLossReference(contenderId, contenderPrice, externalPrice)
        }

        // Otherwise report against the first ad call at the publisher floor.
        val worstCase = configuration.adCalls.firstOrNull() ?: return null
        val floor = publisherFloorPrice ?: BigDecimal.ZERO
        if (externalPrice <= floor) {
            logInternal(
                "externalLoss: $logId, eCPM ${externalPrice.toLogString()} is not above the publisher floor " +
                    "${floor.toLogString()}, nothing to report",
            )
            return null
        }

        return ExternalLossReference(worstCase.id, floor, externalPrice)
    }

    /**
     * The price a call has on its own: the floor of a fixed call, else the mediation group
     * price of an AdMob PRO output extension. Null otherwise.
     */
    private fun ownPriceOf(adCall: AdCall): BigDecimal? =
        (adCall.callType as? AdCallType.Fixed)?.floorPrice
            ?: (adCall.outputExt as? AdCallOutputExt.AdMobPro)?.mediationGroupPrice

    private data class ExternalLossReference(
        val adCallId: String,
        val requested: BigDecimal,
        val price: BigDecimal?,
    )

    /**
     * Evicts cached ads until [CacherConfiguration.minFreeCacheSlots] slots are free, lowest
     * non-priority eCPM first. The last cached ad is always kept.
     */
    private fun evictForExternalLoss(externalPrice: BigDecimal?) {
        /**
         * The snapshot is re-read on every pass. The keep-last rule can stop short of the target.
         * For example, with capacity 2, minFreeCacheSlots 2 and two cached ads, one is evicted and
         * the loop stops with 1 free slot.
         */
        while (true) {
            val cachedAds = store.cachedSnapshot
            if (cachedAds.size <= 1) {
                logInternal("externalLoss: $logId, keeping the last cached ad, nothing more to evict")
                break
            }

            // Free slots are computed before the removal, so the log below shows the count before
            // this eviction. For example, capacity 3 with 3 cached logs 0 free.
            val free = configuration.adCacheCapacity - cachedAds.size
            if (free >= configuration.minFreeCacheSlots) break

            // Non-priority ads before priority ones, lowest price first.
            val victim = cachedAds.minWithOrNull(
                compareBy(
                    { it.isPriorityAd },
                    { it.effectivePrice() },
                ),
            ) ?: break

            val age = now() - victim.cachedAtMillis
            // The age is taken before removal for the discard report.
            store.cacheRemove(victim.adCall.id)
            cancelExpiryTimer(victim.adCall.id)
            adLoader.cleanup(victim.adapter)

            logInternal(
                "externalLossEvict: $logId, adCallID=${victim.adCall.id} at ${victim.effectivePrice().toLogString()} " +
                    "($free free of ${configuration.adCacheCapacity}, target=${configuration.minFreeCacheSlots}), cache=${store.cachedSummary()}",
            )
            discardedAdObserver.onAdDiscarded(victim.adapter, externalPrice, age)
        }
    }

    private fun handleLoadResult(msg: CacherMessage.LoadResult) {
        // Matching by adapter identity rather than by ad call id keeps a late result or timeout
        // from an earlier adapter under the same id from being applied to the current load. The
        // stale adapter is cleaned up instead.
        if (!store.isPendingByIdentity(msg.adapter)) {
            // Deactivated or otherwise removed — clean up, skip all processing.
            logInternalE("adLoadResult: $logId, adCallID=${msg.adCallId} not pending (by identity), ignoring")
            adLoader.cleanup(msg.adapter)
            return
        }

        cancelAdCallTimeout(msg.adCallId)

        when (val outcome = msg.outcome) {
            is CacherMessage.LoadResult.Outcome.Loaded -> {
                // A zero or negative fill price is treated as unknown.
                val fillPriceEcpm = outcome.fillPrice?.takeIf { it.signum() > 0 }?.rawToEcpm()
                val cachedAd = store.cacheAd(msg.adCallId, outcome.adInfo, fillPriceEcpm, now())
                logInternal(
                    "adLoaded: $logId, adCallID=${msg.adCallId}, " +
                        "fillPriceRaw=${outcome.fillPrice.toLogString()}, " +
                        "fillPriceEcpm=${fillPriceEcpm.toLogString()}, " +
                        "effectivePrice=${cachedAd?.effectivePrice().toLogString()}",
                )

                if (cachedAd != null) {
                    startExpiryTimer(cachedAd)

                    if (cachedAd.isPriorityAd) {
                        logInternal("adLoaded: $logId, adCallID=${msg.adCallId} is a priority ad, skipping PD update")
                    } else if (configuration.updateOn.updatesOnLoad) {
                        val cappedFillPrice = EcpmUpdateCap.capOrNull(fillPriceEcpm, configuration.ecpmUpdateCap, msg.adCallId, "reported eCPM")
                        cappedFillPriceLog(
                            "adLoaded",
                            "fillPrice",
                            fillPriceEcpm,
                            cappedFillPrice,
                            msg.adCallId,
                            ECHOED_TO_PRICE_DISCOVERY,
                        )
                        priceDiscovery.update(msg.adCallId, cachedAd.requestedPrice, AdCallResult.Fill(cappedFillPrice))
                    } else {
                        logInternal("adLoaded: $logId, adCallID=${msg.adCallId}, updateOn=${configuration.updateOn}, skipping PD update")
                    }

                    // Hand the best cached ad to storage.
                    pickAd(store.cachedSnapshot)?.let { pushCachedAdToStorage(it) }
                }

                // Any fill resets the streaks and the last error, including one withheld below the
                // floor.
                noFillStreakSmall = 0
                noFillStreakGeneric = 0
                lastLoadError = null

                // When cacheAd returned nothing, the converted fill price is used as the price
                // checked against the floor.
                val trueEcpm = cachedAd?.effectivePrice() ?: fillPriceEcpm
                // A withheld ad stays cached and was already reported to price discovery and
                // storage. Only the callback sees NoFill.
                if (withholdBelowFloor(trueEcpm, cachedAd?.isPriorityAd == true)) {
                    logInternal(
                        "floorLoss: $logId, adCallID=${msg.adCallId} filled at ${trueEcpm.toLogString()}, " +
                            "below the load() floor ${publisherFloorPrice.toLogString()}, reporting NoFill instead",
                    )
                    callbackHandler.dispatchFailed(A11AdLoadError.NoFill)
                } else {
                    callbackHandler.dispatchLoaded(outcome.adInfo, msg.adapter)
                }
                logInternal("adLoaded will startNewLoad: $logId")
            }

            is CacherMessage.LoadResult.Outcome.Failed -> {
                handleFailedOutcome(msg, outcome.error, isCacherTimeout = false)
            }

            CacherMessage.LoadResult.Outcome.Timeout -> {
                handleFailedOutcome(msg, AdLoaderError.Timeout, isCacherTimeout = true)
            }
        }

        wakeAndLoad()
    }

    private fun handleFailedOutcome(msg: CacherMessage.LoadResult, error: AdLoaderError, isCacherTimeout: Boolean) {
        logInternal("adLoadFailed: $logId, adCallID=${msg.adCallId}, error=$error")
        val released = store.release(msg.adCallId)
        // Only an explicit NoFill is reported to price discovery, and only when the call was still
        // pending. Timeouts and errors are not reported.
        if (released != null && error is AdLoaderError.NoFill) {
            priceDiscovery.update(msg.adCallId, released.requestedPrice, AdCallResult.NoFill)
        }

        if (isCacherTimeout) adLoader.notifyLoadTimeout(msg.adapter)
        adLoader.cleanup(msg.adapter)

        // Every failure, including timeouts and errors, counts in the generic streak. A null
        // requested price resets the small streak.
        recordNoFill(released?.requestedPrice)
        lastLoadError = error.toA11Error()
        logInternal("adLoadFailed: $logId, noFillStreakSmall=$noFillStreakSmall, noFillStreakGeneric=$noFillStreakGeneric")
        logInternal("adLoadFailed will startNewLoad: $logId")
    }

    /**
     * Counts a no-fill in the generic streak, and in the small streak when the requested price
     * is at or below the no-fill epsilon; otherwise the small streak is reset.
     */
    private fun recordNoFill(requestedPrice: BigDecimal?) {
        noFillStreakGeneric++
        if (requestedPrice != null && requestedPrice <= configuration.noFill.epsilon) {
            noFillStreakSmall++
        } else {
            noFillStreakSmall = 0
        }
    }

    private fun handleGraceExpired() {
        // The job is cleared before startNewLoad so the grace gate passes.
        graceTimerJob = null
        if (state == CacherState.LoadingGrace) {
            state = CacherState.Loading
        }
        logInternal("startGraceTimer will startNewLoad: $logId")
        startNewLoad()
    }

    private fun handleForegroundChanged(msg: CacherMessage.ForegroundChanged) {
        // Ignore duplicates and events after shutdown.
        if (shuttingDown || isForeground == msg.isForeground) return
        isForeground = msg.isForeground

        logInternal("foregroundChanged: $logId, isForeground=$isForeground")
        if (isForeground) {
            // Ads that expired while in the background are dropped before loading resumes. Going
            // to the background only updates the flag, and the foreground gate stops the next
            // pass.
            purgeExpired()
            if (state == CacherState.Backgrounded) state = CacherState.Loading
            startNewLoad()
        }
    }

    private fun handleNotificationTimeout() {
        // A late timeout after the callback was already answered does nothing.
        if (!callbackHandler.isPending) return
        val cached = pickAd(store.cachedSnapshot)
        if (cached != null) {
            // This ignores holdCachedNotification. dispatchCachedAd can still answer NoFill when
            // the ad is below the floor.
            dispatchCachedAd(cached)
        } else {
            callbackHandler.dispatchFailed(A11AdLoadError.Timeout)
        }
    }

    private var holdCachedNotification = false

    /** Reports the best cached ad to [bestLoadedAdObserver] when it changed; none after shutdown. */
    private fun notifyBestLoadedAdIfChanged() {
        // After shutdown the best ad is reported once as null, then the id comparison suppresses
        // further reports.
        val cachedSnapshot = if (shuttingDown) null else store.cachedSnapshot
        val bestCached = cachedSnapshot?.let { pickAd(it) }
        val bestId = bestCached?.adCall?.id
        // The comparison uses the ad call id only, so a new ad cached under the same id is not
        // reported again.
        if (bestId == lastBestAdCallId) return
        lastBestAdCallId = bestId
        logInternal("bestLoadedAdChanged: $logId, adCallID=${bestId ?: "none"}")
        bestLoadedAdObserver.onBestLoadedAdChanged(bestCached?.adapter?.adInfo)
    }

    /**
     * Whether an ad priced below the floor given to [load] must be withheld. Never for
     * priority ads, or when floor loss is disabled or may return below the floor.
     */
    private fun withholdBelowFloor(effectivePrice: BigDecimal?, isPriority: Boolean): Boolean {
        val cfg = configuration.floorLoss
        // For example, with a floor of 2.0 an ad at 1.5 is withheld, while an ad with an unknown
        // price is delivered.
        if (!cfg.enabled || cfg.canReturnBelowFloor) return false
        if (isPriority) return false
        val floor = publisherFloorPrice
        if (floor == null || floor.signum() <= 0) return false
        return effectivePrice != null && effectivePrice < floor
    }

    /**
     * Picks the best cached ad. A priority ad takes priority over any generic one.
     */
    private fun pickAd(
        cache: List<CachedAd>,
    ): CachedAd? {
        // The highest-priced priority ad wins. The retriever is asked only when no priority ad is
        // cached.
        return cache.filter { it.isPriorityAd }.maxByOrNull { it.effectivePrice() }
            ?: retriever.pickAd(cache)
    }

    private data class Selection(
        val adCall: AdCall,
        val requestedPrice: BigDecimal,
        val floorForLoader: BigDecimal?,
    )

    /** Delivers a cached ad to the parked callback, or NoFill when it is below the load() floor. */
    private fun dispatchCachedAd(cached: CachedAd) {
        /**
         * A withheld ad is not pushed to storage.
         */
        if (withholdBelowFloor(cached.effectivePrice(), cached.isPriorityAd)) {
            logInternal(
                "floorLoss: $logId, adCallID=${cached.adCall.id} at ${cached.effectivePrice().toLogString()} is below " +
                    "the load() floor ${publisherFloorPrice.toLogString()}, reporting NoFill instead",
            )
            callbackHandler.dispatchFailed(A11AdLoadError.NoFill)
            return
        }
        pushCachedAdToStorage(cached)
        callbackHandler.dispatchLoaded(cached.adInfo, cached.adapter)
    }

    /**
     * Pushes a cached ad to the storage layer. The consume signal re-enters the actor
     * via the channel.
     */
    private fun pushCachedAdToStorage(cached: CachedAd) {
        cachedAdObserver.onAdCached(cached.adapter, cached.effectivePrice()) {
            // The consume callback may run on any thread. trySend moves the state change into the
            // actor.
            channel.trySend(CacherMessage.CachedAdConsumed(cached.adCall.id))
        }
    }

    /**
     * Storage consumed this ad. Full-page ads are marked shown and no load starts until close;
     * other ads are released from the cache and loading resumes.
     */
    private fun handleCachedAdConsumed(msg: CacherMessage.CachedAdConsumed) {
        // For full-page units the consumed ad stays as shown and keeps no cache slot. No load is
        // started until it is deactivated.
        if (isFullpageAdUnit &&
            (store.isShown(msg.adCallId) || store.markShown(msg.adCallId) != null)
        ) {
            // Already shown or just marked shown. Hand storage the next ad.
            cancelExpiryTimer(msg.adCallId)
            logInternal("cachedAdConsumed: $logId, adCallID=${msg.adCallId}, consumed on show, slot freed, not loading until close")
            pickAd(store.cachedSnapshot)?.let { pushCachedAdToStorage(it) }
        } else {
            val freed = store.cacheRemove(msg.adCallId)
                ?: store.shownRemove(msg.adCallId)
            logInternal("cachedAdConsumed: $logId, adCallID=${msg.adCallId}, released=${freed != null}")
            pickAd(store.cachedSnapshot)?.let { pushCachedAdToStorage(it) }

            // A null result means the ad was already gone, so there is no freed slot to wake for.
            if (freed != null) {
                cancelExpiryTimer(msg.adCallId)
                logInternal("cachedAdConsumed will startNewLoad: $logId")
                wakeAndLoad()
            }
        }
    }

    private fun handleShutdown() {
        if (shuttingDown) return
        shuttingDown = true

        // The lifecycle job is stopped first so no foreground change is posted while tearing down.
        lifecycleJob?.cancel()
        lifecycleJob = null

        cancelGraceTimer()

        adCallTimeoutJobs.values.forEach { it.cancel() }
        adCallTimeoutJobs.clear()

        expiryTimerJobs.values.forEach { it.cancel() }
        expiryTimerJobs.clear()

        callbackHandler.cancel()
        // Only pending adapters are cleaned up here.
        store.pendingSnapshot().forEach { adLoader.cleanup(it.adapter) }

        // Messages queued before the close are still received by the loop. The handlers that start
        // work check shuttingDown. Later trySend calls fail and are dropped.
        channel.close()
    }

    private fun handleReconfigure(msg: CacherMessage.Reconfigure) {
        // Reconfiguration after shutdown is ignored so no load restarts.
        if (shuttingDown) return

        // Pending calls keep the adapters they were started with. New loads use the new factories.
        configuration = msg.configuration
        priceDiscovery = msg.priceDiscovery
        adapterFactories = msg.adapterFactories

        // Reconcile the store's pool with the new ad calls.
        store.updatePool(configuration.adCalls)

        logInternal(
            "handleReconfigure: $logId, adCalls=${configuration.adCalls.size}, " +
                "capacity=${configuration.adCacheCapacity}, maxConcurrent=${configuration.maxConcurrentAdCalls}, " +
                "timeoutGrace=${configuration.timeoutGrace.toLogString()}, " +
                "timeoutGraceSigma=${configuration.timeoutGraceSigma}, " +
                "timeoutGraceEmaFactor=${configuration.timeoutGraceEmaFactor}, " +
                "timeoutGraceEmaAlpha=${configuration.timeoutGraceEmaAlpha}, " +
                "timeoutGraceEmaMax=${configuration.timeoutGraceEmaMax.toLogString()}, " +
                "notificationTimeout=${configuration.notificationTimeout.toLogString()}, " +
                "noFill=${configuration.noFill}, updateOn=${configuration.updateOn}, " +
                "minFreeCacheSlots=${configuration.minFreeCacheSlots}, " +
                "externalLossFloorFactor=${configuration.externalLossFloorFactor}, " +
                "floorLoss=${configuration.floorLoss}",
        )

        // Wake the loop in case it was sleeping.
        wakeAndLoad()
    }

    // ===== Core Loading Loop =====

    /**
     * Starts loads while all gates pass: foreground gate, priority-ad gate,
     * storage-capacity gate, no-fill gate, grace-timer gate and max-concurrent gate.
     * Calls [selectNextAdCall] for each new load.
     */
    private fun startNewLoad() {
        if (shuttingDown) return
        logInternal(
            "startNewLoad: $logId, pendingAdCalls=${store.pendingSize}, cachedAdCalls=${store.cachedSize}, cachedAds=${store.cachedSummary()}, storageCapacity=${configuration.adCacheCapacity}, " +
                "noFillStreaks=$noFillStreakSmall/$noFillStreakGeneric, graceTimerActive=${graceTimerJob != null}",
        )

        // Each pass enqueues at most one call, then re-checks every gate. When a grace period is
        // configured, the timer started by enqueueAdCall stops the next pass at the grace gate, so
        // only one load starts per grace period. With zero grace, loads start until
        // maxConcurrentAdCalls are pending.
        while (true) {
            // No loads in background.
            if (!isForeground) {
                logInternal("startNewLoad: $logId, skipping, app backgrounded")
                state = CacherState.Backgrounded
                releaseHeldNotification()
                return
            }

            // Priority ad gate: if a priority ad is cached, don't load more — no new loads until consumed.
            val hasPriorityAd = store.cachedSnapshot.any { it.isPriorityAd }

            if (hasPriorityAd) {
                logInternal("startNewLoad: $logId, priority ad in cache, no new loads until consumed")
                state = CacherState.Sleeping
                return
            }

            if (store.cachedSize >= configuration.adCacheCapacity) {
                logInternal("startNewLoad: $logId, skipping, storage at capacity")
                state = CacherState.Sleeping
                releaseHeldNotification()
                return
            }

            // No-fill streaks exhausted — sleep.
            if (noFillStreakSmall >= configuration.noFill.sleepAfterNoFillsEpsilon ||
                noFillStreakGeneric >= configuration.noFill.sleepAfterNoFillsGeneric
            ) {
                logInternal(
                    "startNewLoad: $logId, no-fill streaks exhausted " +
                        "(small=$noFillStreakSmall/${configuration.noFill.sleepAfterNoFillsEpsilon}, epsilon=${configuration.noFill.epsilon.toLogString()}, " +
                        "generic=$noFillStreakGeneric/${configuration.noFill.sleepAfterNoFillsGeneric})",
                )
                releaseHeldNotification()
                // Tell a parked caller the load failed when nothing is cached or in flight.
                if (callbackHandler.isPending && store.isCacheEmpty && store.pendingSize == 0) {
                    // Failure is reported only when nothing is cached or in flight. NoFill is used
                    // when no error was recorded.
                    callbackHandler.dispatchFailed(lastLoadError ?: A11AdLoadError.NoFill)
                }
                state = CacherState.Sleeping
                return
            }

            if (graceTimerJob != null) {
                logInternal("startNewLoad: $logId, skipping, grace timer active")
                state = CacherState.LoadingGrace
                return
            }

            if (store.pendingSize >= configuration.maxConcurrentAdCalls) {
                logInternal("startNewLoad: $logId, skipping, max concurrent calls reached")
                state = CacherState.Loading
                return
            }

            val selection = selectNextAdCall(makePriceDiscoveryContext())
            if (selection == null) {
                logInternal("startNewLoad: $logId, no ad call available")
                state = CacherState.Sleeping
                releaseHeldNotification()
                return
            }
            logInternal("startNewLoad: $logId, selected adCallID=${selection.adCall.id}, price=${selection.requestedPrice.toLogString()}")
            enqueueAdCall(selection)
            state = CacherState.Loading
        }
    }

    private fun makePriceDiscoveryContext(): PriceDiscoveryContext {
        val context = store.toPriceDiscoveryContext()
        logInternal("makePriceDiscoveryContext: $logId, context=$context")
        return context
    }

    /**
     * Delegates to [PriceDiscovery.next] to pick an ad call, or null when it has none.
     */
    private fun selectNextAdCall(context: PriceDiscoveryContext): Selection? {
        val (adCall, price) = priceDiscovery.next(context, lastFloorPrice) ?: return null
        return makeSelection(adCall, price)
    }

    /**
     * Builds the selection for [adCall] at [price]. AdMob PRO keeps the price and passes no
     * floor. Other non-dynamic calls get the capped price and no floor. Dynamic calls get the
     * resolved, capped price, which is also the floor for the loader unless it was suppressed.
     */
    private fun makeSelection(adCall: AdCall, price: BigDecimal): Selection {
        // AdMob PRO skips both capping and rounding.
        if (adCall.callType is AdCallType.AdMobPro) return Selection(adCall, price, null)

        val cap = configuration.ecpmUpdateCap
        // Floor adjustment only applies to dynamic calls.
        if (adCall.callType !is AdCallType.Dynamic) {
            val cappedPrice = capPicked(price, cap, adCall.id)
            cappedFillPriceLog("makeSelection", "price", price, cappedPrice, adCall.id)
            return Selection(adCall, cappedPrice, null)
        }

        val minSettingFloorPriceThreshold = configuration.minSettingFloorPriceThreshold
        // The belowThreshold and null-floor cases keep the call running without a floor on the ad
        // call.
        val resolved = AdPriceRounding.resolveRequestPrice(price, lastFloorPrice, minSettingFloorPriceThreshold)
        when {
            resolved.belowThreshold -> logInternal(
                "makeSelection: $logId, adCallID=${adCall.id}, price=${price.toLogString()} below mSFPT=${minSettingFloorPriceThreshold.toLogString()}, not setting floor price on ad call, reporting price=0 to price discovery",
            )
            resolved.floorForLoader == null -> logInternal("makeSelection: $logId, adCallID=${adCall.id}, price=${price.toLogString()} rounded to 0, not setting floor price on ad call")
            resolved.requestedPrice.compareTo(price) != 0 ->
                logInternal("makeSelection: $logId, adCallID=${adCall.id}, floorPrice=${lastFloorPrice.toLogString()}, ${price.toLogString()} -> ${resolved.requestedPrice.toLogString()}")
        }

        val cappedPrice = capPicked(resolved.requestedPrice, cap, adCall.id)
        cappedFillPriceLog("makeSelection", "price", resolved.requestedPrice, cappedPrice, adCall.id)

        // The capped price is the loader floor unless the floor was suppressed.
        val cappedFloor = resolved.floorForLoader?.let { cappedPrice }
        return Selection(adCall, cappedPrice, cappedFloor)
    }

    /** Caps a price picked by price discovery at the eCPM update cap. */
    private fun capPicked(price: BigDecimal, cap: BigDecimal?, adCallId: String): BigDecimal =
        EcpmUpdateCap.cap(price, cap, adCallId, CAPPED_PICK)

    private fun enqueueAdCall(selection: Selection) {
        val (adCall, requestedPrice, floorForLoader) = selection
        // A fresh adapter is created for every load.
        val adapter = adapterFactories[adCall.id]?.invoke()
        if (adapter == null) {
            // No factory or no adapter for this ad call. Counted as a no-fill.
            logInternalE("enqueueAdCall: $logId, no adapter created for adCallID=${adCall.id}")
            // The failed adapter creation counts toward the no-fill streaks, so the loop in
            // startNewLoad ends at the no-fill gate instead of retrying the same selection
            // forever.
            recordNoFill(requestedPrice)
            return
        }
        val activeCall = ActiveAdCall(adCall, requestedPrice, adapter)
        // The call is acquired before the timeout and load start, so a result finds it pending.
        // Results come through the channel and are handled after the current message, even if the
        // loader calls back at once.
        store.acquire(activeCall)
        startAdCallTimeout(adCall, adapter)

        // This timer is what makes the grace gate stop the next pass in startNewLoad.
        if (configuration.timeoutGrace > Duration.ZERO) {
            startGraceTimer()
        }

        logInternal("enqueueAdCall: $logId, adCallID=${adCall.id}, callType=${adCall.callType}, floorForLoader=$floorForLoader")
        val eventsData = priceDiscovery.makeEventData(adCall.outputExt)
        // The LoaderRouter posts results back into the channel.
        adLoader.load(adapter, adCall, floorForLoader, LoaderRouter(), eventsData, publisherFloorPrice)
    }

    private fun handleExpiryCheck() {
        val purged = purgeExpired()
        if (purged > 0) {
            logInternal("expiryCheck purged=$purged, will startNewLoad: $logId")
            wakeAndLoad()
        }
    }

    private fun startExpiryTimer(cached: CachedAd) {
        val callId = cached.adCall.id
        expiryTimerJobs[callId]?.cancel()
        // The timer only posts a check. purgeExpired then removes every expired ad, not just this
        // one.
        expiryTimerJobs[callId] = scope.launch {
            delay(cached.adCall.maxAge)
            channel.trySend(CacherMessage.ExpiryCheck)
        }
    }

    private fun cancelExpiryTimer(adCallId: String) {
        expiryTimerJobs.remove(adCallId)?.cancel()
    }

    private fun cancelGraceTimer() {
        logInternal("cancelGraceTimer: $logId")
        graceTimerJob?.cancel()
        graceTimerJob = null
    }

    /** Feeds one show interval into the [timeoutGraceEma]. */
    private fun recordShowInterval() {
        // A null sample is not logged.
        val sample = timeoutGraceEma.recordShow(configuration) ?: return
        val detail = when {
            !sample.discarded -> ""
            sample.intervalSecs <= 0.0 -> ", clock did not advance, skipped"
            else -> ", over max, skipped"
        }
        logInternal("showInterval: $logId, interval=${sample.intervalSecs}s$detail, ema=${sample.emaSecs}s")
    }

    private fun startGraceTimer() {
        graceTimerJob?.cancel()
        val base = timeoutGraceEma.graceBase(configuration)
        // Fuzz the grace period.
        val timeoutGrace = fuzzTimeoutGrace(base, configuration.timeoutGraceSigma)
        logInternal(
            "startGraceTimer: $logId, duration=${timeoutGrace.toPreciseLogString()}, base=${base.toPreciseLogString()}, " +
                "configured=${configuration.timeoutGrace.toPreciseLogString()}, sigma=${configuration.timeoutGraceSigma}" +
                ", emaFactor=${configuration.timeoutGraceEmaFactor}, ema=${timeoutGraceEma.effectiveShowIntervalSecs(configuration)}s",
        )
        graceTimerJob = scope.launch {
            delay(timeoutGrace)
            channel.trySend(CacherMessage.GraceExpired)
        }
    }

    /** Per-call load timeout. */
    private fun startAdCallTimeout(adCall: AdCall, adapter: AdAdapter) {
        // A new timer for the same ad call id replaces the earlier one.
        adCallTimeoutJobs[adCall.id]?.cancel()
        logInternal("startAdCallTimeout: $logId, adCallID=${adCall.id}, duration=${adCall.loadTimeout.toLogString()}")
        adCallTimeoutJobs[adCall.id] = scope.launch {
            delay(adCall.loadTimeout)
            // A timeout that arrives after the adapter stopped being pending is dropped by the
            // identity check in handleLoadResult.
            channel.trySend(CacherMessage.LoadResult(adCall.id, adapter, CacherMessage.LoadResult.Outcome.Timeout))
        }
    }

    private fun cancelAdCallTimeout(adCallId: String) {
        adCallTimeoutJobs.remove(adCallId)?.cancel()
    }

    private fun wakeAndLoad() {
        if (shuttingDown) return
        // Only Sleeping is changed here. Backgrounded and LoadingGrace are re-evaluated by
        // startNewLoad.
        if (state == CacherState.Sleeping) state = CacherState.Loading
        startNewLoad()
    }

    private inner class LoaderRouter : AdLoaderCallback {
        override fun adLoaded(adCallId: String, adInfo: AdInfo, fillPrice: BigDecimal?, adapter: AdAdapter) {
            channel.trySend(CacherMessage.LoadResult(adCallId, adapter, CacherMessage.LoadResult.Outcome.Loaded(adInfo, fillPrice)))
        }

        override fun adLoadFailed(adCallId: String, error: AdLoaderError, adapter: AdAdapter) {
            channel.trySend(CacherMessage.LoadResult(adCallId, adapter, CacherMessage.LoadResult.Outcome.Failed(error)))
        }
    }

    /** Logs when the eCPM update cap changed a price. */
    private fun cappedFillPriceLog(
        fn: String,
        what: String,
        price: BigDecimal?,
        cappedPrice: BigDecimal?,
        adCallId: String,
        suffix: String = "",
    ) {
        if (price != null && cappedPrice != null) {
            // BigDecimal.compareTo ignores scale, so 2.0 and 2.00 count as unchanged and nothing
            // is logged. equals would treat them as different.
            if (price.compareTo(cappedPrice) == 0) return
        } else if (price == cappedPrice) {
            return
        }
        logInternal("$fn: $logId, adCallID=$adCallId, ecpmUpdateCap clamped $what ${price.toLogString()} -> ${cappedPrice.toLogString()}$suffix")
    }

    private fun logInternal(message: String) = YoLog.d("AdCacher", message)

    private fun logInternalE(message: String) = YoLog.e("AdCacher", message)

    // Timeout and NoFill map one to one. Other errors are wrapped in Failed.
    private fun AdLoaderError.toA11Error(): A11AdLoadError = when (this) {
        AdLoaderError.NoFill -> A11AdLoadError.NoFill
        AdLoaderError.Timeout -> A11AdLoadError.Timeout
        is AdLoaderError.Error -> A11AdLoadError.Failed(this)
    }

    companion object {
        /** Fuzz bound passed to [Fuzzer.logNormal] for the timeout grace. */
        const val TIMEOUT_GRACE_MAX_FUZZ_PERCENT = 0.5

        /** Reason logged when a picked price is capped, see [capPicked]. */
        private const val CAPPED_PICK = "price picked by price discovery"

        /** Log suffix for prices capped before they are reported to price discovery. */
        private const val ECHOED_TO_PRICE_DISCOVERY = " before echoing to price discovery"

        /**
         * Fuzzes the grace period with a log-normal distribution so load timers that start
         * together do not end together. A null [sigma] leaves the grace unchanged.
         */
        internal fun fuzzTimeoutGrace(grace: Duration, sigma: Double?): Duration =
            if (sigma == null) {
                grace
            } else {
                // The grace is fuzzed in seconds and converted back to a Duration.
                Fuzzer
                    .logNormal(
                        grace.toDouble(DurationUnit.SECONDS),
                        sigma,
                        TIMEOUT_GRACE_MAX_FUZZ_PERCENT,
                    ).toDuration(DurationUnit.SECONDS)
            }
    }
}
