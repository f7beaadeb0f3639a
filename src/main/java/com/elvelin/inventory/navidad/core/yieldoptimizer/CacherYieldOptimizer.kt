/*
 * Connects one ad unit's selections to a long-lived AdCacher. startSelection records the latest
 * activity, publisher config and storage, then gets a cacher from cacherFor, which keeps it,
 * rebuilds it after a banner size change, or reconfigures it. It then suspends until the cacher
 * answers that single load. The notify methods turn an ad provider id into its ad call id through
 * adCallIds, which createAdapter fills, and pass the event on to the cacher. While no cacher or
 * mapping exists, they drop the event or answer false. The lambdas handed to the cacher read the
 * volatile fields when they run, so the newest storage, activity and observer always apply.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer

import android.app.Activity
import android.os.SystemClock
import com.elvelin.inventory.api.a11.A11BannerAdSize
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.common.AdSelectorResults
import com.elvelin.inventory.navidad.core.common.AppLifecycleProvider
import com.elvelin.inventory.navidad.core.events.types.AdInfo
import com.elvelin.inventory.navidad.core.factories.AdAdapterFactory
import com.elvelin.inventory.navidad.core.pricediscovery.AdCall
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallOutputExt
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallType
import com.elvelin.inventory.navidad.core.pricediscovery.AdMobProPriceDiscovery
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscoveryStateStore
import com.elvelin.inventory.navidad.core.pricediscovery.hybrid.HybridDynamicPriceDiscovery
import com.elvelin.inventory.navidad.core.selection.PublisherAdConfig
import com.elvelin.inventory.navidad.core.selection.context.BannerSelectorControllerContext
import com.elvelin.inventory.navidad.core.selection.context.SelectorControllerContext
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.core.storage.AdUnitResultStates
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.A11AdLoadError
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.AdCacher
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.AdLoadCallback
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.AdLoaderImpl
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.CachedAdObserver
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.CacherConfiguration
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.DiscardedAdObserver
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.PurgedAdObserver
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.HybridDynamicConfig
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.YieldOptimizerConfig
import com.elvelin.inventory.navidad.o7.config.AdUnit
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import com.elvelin.sirius.api.LoadError
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The [YieldOptimizer] of one ad unit, over an [AdCacher] made from the unit's config on the first
 * selection and reconfigured when the config changes. Each entry of the unit's adapters is one ad
 * call, priced by a [HybridDynamicPriceDiscovery] whose state [stateStore] keeps, or one AdMob PRO
 * call per mediation group, priced by an [AdMobProPriceDiscovery] over it; its adapters come
 * from the first of [adapterFactories] that matches the entry's network and implementation.
 * Cached ads go to the storage of the latest selection. Answers arrive on [mainDispatcher].
 */
class CacherYieldOptimizer(
    private val adapterFactories: List<AdAdapterFactory>,
    private val appLifecycleProvider: AppLifecycleProvider,
    private val stateStore: PriceDiscoveryStateStore,
    private val scope: CoroutineScope,
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val now: () -> Long = { SystemClock.elapsedRealtime() },
) : YieldOptimizer {

    // Set by cacherFor and also read by the notify methods and the adLoader's cacher id lambda. It
    // is @Volatile so that those readers see the newest cacher, or null after a size change.
    @Volatile private var cacher: AdCacher? = null
    // The configs the current cacher was built or reconfigured from. It is read and written only
    // inside the synchronized cacherFor, so it needs no @Volatile.
    private var cacherConfigs: Pair<YieldOptimizerConfig, NavidAdConfig.AdUnitConfig>? = null
    // The banner size the current cacher loads at, or null for selections without a
    // BannerSelectorControllerContext. The cached-ad observer compares each loaded adapter's size
    // against it.
    @Volatile private var cacherAdSize: A11BannerAdSize? = null

    // The activity is held weakly so the optimizer does not keep it alive; AdLoaderImpl fails a
    // load when get() returns null.
    @Volatile private var activity = WeakReference<Activity>(null)
    @Volatile private var publisherAdConfig = PublisherAdConfig()
    @Volatile private var adStorageController: AdStorageController? = null
    // Read through the wrapper passed to the cacher, so an observer set after the cacher exists
    // still receives changes.
    @Volatile private var bestLoadedAdObserver: BestLoadedAdObserver? = null

    /** The ad call of each adapter made, by its ad provider id. */
    private val adCallIds = ConcurrentHashMap<String, String>()

    override suspend fun startSelection(
        activity: Activity,
        adUnit: AdUnit,
        config: YieldOptimizerConfig,
        adUnitConfig: NavidAdConfig.AdUnitConfig,
        publisherAdConfig: PublisherAdConfig,
        adStorageController: AdStorageController,
        appServices: AppServices,
        selectorControllerContext: SelectorControllerContext,
    ): AdSelectorResults {
        // These fields are written before cacherFor runs because the cacher's loader and observers
        // read them when they fire, and this selection's activity, parameters and storage must
        // already be in place.
        this.activity = WeakReference(activity)
        this.publisherAdConfig = publisherAdConfig
        this.adStorageController = adStorageController
        // cacherFor throws IllegalArgumentException for a config it cannot use. That selection
        // fails with INVALID_REQUEST and keeps the exception's message; any cacher that already
        // exists is left as it is.
        val cacher = try {
            cacherFor(adUnit, config, adUnitConfig, (selectorControllerContext as? BannerSelectorControllerContext)?.adSize)
        } catch (e: IllegalArgumentException) {
            YoLog.e(TAG, "startSelection: ${adUnit.id}, config not usable: ${e.message}")
            return AdSelectorResults.Failed(LoadError.INVALID_REQUEST, e.message)
        }
        // The suspension resumes only through the AdLoadCallback, which the cacher calls once on
        // its main dispatcher. A single resume per selection is therefore expected.
        return suspendCancellableCoroutine { continuation ->
            cacher.load(publisherAdConfig.floorPrice, object : AdLoadCallback {
                override fun onAdLoaded(adInfo: AdInfo, adapter: AdAdapter) =
                    continuation.resume(AdSelectorResults.Loaded(adInfo, adapter))

                // Every A11AdLoadError becomes a Failed result through toResults, so a load
                // without an ad still resumes the selection.
                override fun onAdLoadFailed(error: A11AdLoadError) = continuation.resume(error.toResults())
            })
        }
    }

    /** [revenue] is the raw revenue of the impression. */
    override fun notifyAdRevenue(adProviderId: String, revenue: BigDecimal) {
        // Revenue reaches the cacher only when the provider id maps to an ad call and a cacher
        // exists; otherwise only the lookup logs an error.
        adCallIdOf(adProviderId, "notifyAdRevenue")?.let { cacher?.markAdRevenue(it, revenue) }
    }

    override fun notifyAdShown(adProviderId: String) {
        adCallIdOf(adProviderId, "notifyAdShown")?.let { cacher?.markAdShown(it) }
    }

    override fun notifyAdClosed(adProviderId: String, onProcessed: (Boolean) -> Unit) {
        // The local copy of cacher keeps the null check and the call on the same instance, even if
        // cacherFor clears the field in between.
        val adCallId = adCallIdOf(adProviderId, "notifyAdClosed")
        val cacher = cacher
        // onProcessed is always called: with false when the provider is unknown or there is no
        // cacher, otherwise by the cacher through deactivateAdCall.
        if (adCallId == null || cacher == null) onProcessed(false) else cacher.deactivateAdCall(adCallId, onProcessed)
    }

    override fun notifyShowRequested() {
        // Before the first selection there is no cacher, and the request is dropped.
        cacher?.markShowRequested()
    }

    override fun notifyLossToExternal(price: BigDecimal?) {
        // A null price is passed on unchanged; the cacher decides how to treat a loss without a
        // price.
        cacher?.notifyLossToExternal(price)
    }

    // Only the latest observer is kept; setting a new one replaces the old one without telling it.
    override fun setBestLoadedAdObserver(observer: BestLoadedAdObserver) {
        bestLoadedAdObserver = observer
    }

    // @Synchronized lets concurrent selections neither build two cachers nor interleave the size
    // check, the config comparison and the write of cacherConfigs.
    @Synchronized
    private fun cacherFor(adUnit: AdUnit, config: YieldOptimizerConfig, adUnitConfig: NavidAdConfig.AdUnitConfig, adSize: A11BannerAdSize?): AdCacher {
        // current is the cacher to reuse. It becomes null when the size changed, which forces a
        // new cacher below.
        var current = cacher
        // This compares the sizes of two consecutive selections, nulls included. For example, a
        // cacher built at one banner size followed by a selection at another size, or by one with
        // no size, is shut down here. With no cacher yet, nothing is torn down.
        if (current != null && adSize != cacherAdSize) {
            // The banner's size changed: the ads loaded so far have the old one.
            current.shutdown()
            // The storage of the selection that just started, since startSelection set it before
            // calling here.
            val storage = adStorageController
            // Only READY ads are taken out of storage and cleaned up. Ads in other states, such as
            // DISPLAYED, stay where they are.
            storage?.getStorage()?.filterNotNull()?.filter { it.state == AdUnitResultStates.READY }?.forEach {
                storage.removeAd(it.adAdapter)
                it.adAdapter.cleanup()
            }
            current = null
            // The field is cleared too, so notify calls made before the new cacher exists find no
            // cacher instead of the shut-down one.
            cacher = null
        }
        cacherAdSize = adSize
        // The cacher is reused untouched only when both configs compare equal to the ones it was
        // built from. Any difference leads to a reconfigure.
        if (current != null && cacherConfigs == config to adUnitConfig) return current

        // With AdMob PRO mediation groups, each adapter has one call per group.
        val groups = config.adMobPro?.mediationGroups.orEmpty()
        // Both config values are milliseconds; every AdCall of this build shares them.
        val timeout = config.loadTimeoutMillis.milliseconds
        val maxAge = config.maxAgeMillis.milliseconds
        // Call ids come from the unit id and the adapter's index. For unit "u" with 3 adapters and
        // no groups, the ids are u-0, u-1 and u-2. With groups g1 and g2 there are 6 calls,
        // u-0-g1, u-0-g2 and so on, and each carries its group's id and price.
        val adapterCalls = adUnitConfig.adapters.flatMapIndexed { index, adapterConfig ->
            val id = "${adUnit.id}-$index"
            if (groups.isEmpty()) {
                listOf(AdCall(id, AdCallType.Dynamic, timeout, maxAge) to adapterConfig)
            } else {
                groups.map { AdCall("$id-${it.id}", AdCallType.AdMobPro, timeout, maxAge, AdCallOutputExt.AdMobPro(it.id, it.price)) to adapterConfig }
            }
        }
        // The cacher gets only the calls; the adapter configs reach it through the factories built
        // below.
        val adCalls = adapterCalls.map { it.first }
        val configuration = config.toCacherConfiguration(adCalls)
        val hybrid = config.hybridConfig().toPriceDiscovery(adUnit.id, stateStore)
        // With mediation groups, the hybrid discovery is wrapped in AdMobProPriceDiscovery;
        // without groups, it is used directly.
        val priceDiscovery = if (groups.isEmpty()) hybrid else AdMobProPriceDiscovery(hybrid)
        // Each call id maps to a lambda, so createAdapter runs, and a new adapter is made, every
        // time the cacher invokes it for that call.
        val factories = adapterCalls.associate { (adCall, adapterConfig) ->
            adCall.id to { createAdapter(adUnit, adCall, adapterConfig, adSize) }
        }
        // The configs are recorded before reconfigure or construction, so the next selection
        // compares against this build.
        cacherConfigs = config to adUnitConfig
        if (current != null) {
            // Reconfiguring keeps the running cacher and swaps its configuration, price discovery
            // and factories.
            current.reconfigure(configuration, priceDiscovery, factories)
            return current
        }
        return AdCacher(
            configuration = configuration,
            priceDiscovery = priceDiscovery,
            adLoader = AdLoaderImpl(adUnit, { activity.get() }, { publisherAdConfig.customParameters }, { cacher?.id }),
            appLifecycleProvider = appLifecycleProvider,
            adapterFactories = factories,
            cachedAdObserver = CachedAdObserver { adapter, price, onConsumed ->
                // A banner loaded at a size asked for before comes too late.
                if ((adapter.creationContext as? AdapterCreationContext.Banner)?.adSize == cacherAdSize) {
                    // For non-banner selections, both sides of the check are null and every cached
                    // ad is stored. For a banner cacher, an ad made at another size, or with a
                    // non-banner context, is not stored.
                    adStorageController?.storeReadyAd(adapter, price, onConsumed)
                }
            },
            purgedAdObserver = PurgedAdObserver { adapter, _ -> adStorageController?.removeAd(adapter) },
            discardedAdObserver = DiscardedAdObserver { adapter, _, _ -> adStorageController?.removeAd(adapter) },
            bestLoadedAdObserver = BestLoadedAdObserver { bestLoadedAdObserver?.onBestLoadedAdChanged(it) },
            now = now,
            parentScope = scope,
            mainDispatcher = mainDispatcher,
            adUnit = adUnit,
        ).also { cacher = it }
    }

    // This returns null when no factory matches or the factory makes no adapter; the cacher gets
    // that null from the lambda built in cacherFor.
    private fun createAdapter(adUnit: AdUnit, adCall: AdCall, adapterConfig: NavidAdConfig.AdAdapterConfig, adSize: A11BannerAdSize?): AdAdapter? {
        // The first match in list order wins, so factory order decides between factories that
        // accept the same network and implementation.
        val factory = adapterFactories.firstOrNull {
            it.isMatchingFactory(adapterConfig.sdkId, adapterConfig.factoryImplementation)
        }
        if (factory == null) {
            YoLog.e(TAG, "no adapter factory for ${adapterConfig.sdkId}/${adapterConfig.factoryImplementation}")
            return null
        }
        val common = AdapterCreationContext.Common(
            adUnit = adUnit,
            adNetworkName = adapterConfig.sdkId,
            placements = adapterConfig.placements,
            payload = adapterConfig.payload,
            isIba = adapterConfig.isIba,
            factoryImpl = adapterConfig.factoryImplementation,
            adjustmentFactor = adapterConfig.adjustmentFactor,
        )
        val rtb = AdapterCreationContext.Rtb(adapterConfig.rtbServerUrl)
        // A banner creation context is built only when the selection supplied a size. Other
        // selections get the plain context, which the cached-ad check treats as having no size.
        val creationContext = if (adSize != null) AdapterCreationContext.Banner(common, adSize, rtb) else AdapterCreationContext(common, rtb)
        return factory.createAdapter(creationContext)?.also { adapter ->
            // Only the latest adapter of a call is mapped to it.
            adCallIds.entries.removeIf { it.value == adCall.id }
            adCallIds[adapter.adProviderId] = adCall.id
        }
    }

    // A missing mapping logs which notification lost its target and yields null.
    private fun adCallIdOf(adProviderId: String, what: String): String? =
        adCallIds[adProviderId] ?: null.also { YoLog.e(TAG, "$what: no ad call for ad provider $adProviderId") }

    // NoFill and Timeout become plain failures with their LoadError. Failed passes on the loader's
    // reason and message.
    private fun A11AdLoadError.toResults(): AdSelectorResults = when (this) {
        A11AdLoadError.NoFill -> AdSelectorResults.Failed(LoadError.NO_FILL)
        A11AdLoadError.Timeout -> AdSelectorResults.Failed(LoadError.TIMEOUT)
        is A11AdLoadError.Failed -> AdSelectorResults.Failed(error.reason, error.message)
    }

    // Millisecond settings become Durations; the nullable ones stay null when the config leaves
    // them unset.
    private fun YieldOptimizerConfig.toCacherConfiguration(adCalls: List<AdCall>) = CacherConfiguration(
        adCalls = adCalls,
        maxConcurrentAdCalls = maxConcurrentAdCalls,
        timeoutGrace = timeoutGraceMillis.milliseconds,
        timeoutGraceSigma = timeoutGraceSigma,
        timeoutGraceEmaFactor = timeoutGraceEmaFactor,
        timeoutGraceEmaAlpha = timeoutGraceEmaAlpha,
        timeoutGraceEmaMax = timeoutGraceEmaMaxMillis?.milliseconds,
        notificationTimeout = notificationTimeoutMillis?.milliseconds,
        adCacheCapacity = adCacheCapacity,
        noFill = noFill,
        minSettingFloorPriceThreshold = minSettingFloorPriceThreshold,
        updateOn = updateOn,
        ecpmUpdateCap = ecpmUpdateCap,
        externalLoss = externalLoss,
        floorLoss = floorLoss,
    )

    /** The hybrid price discovery of the config; what it leaves out takes the defaults below. */
    private fun HybridDynamicConfig.toPriceDiscovery(adUnitId: String, stateStore: PriceDiscoveryStateStore) =
        HybridDynamicPriceDiscovery(
            coldMode = HybridDynamicPriceDiscovery.ColdModeBehavior.fromBackendValue(coldModeBehavior),
            price = price?.toDouble() ?: DEFAULT_PRICE,
            emaAlpha = emaAlpha ?: DEFAULT_EMA_ALPHA,
            adjustment = adjustment ?: DEFAULT_ADJUSTMENT,
            nFloors = explorationFloors ?: DEFAULT_FLOORS,
            safeFloorPercent = safeFloorPercent ?: DEFAULT_SAFE_FLOOR_PERCENT,
            nFillsSwitch = fillsToSwitch,
            targetFillRates = targetFillRates,
            learningRate = learningRate ?: DEFAULT_LEARNING_RATE,
            priorStrength = priorStrength ?: DEFAULT_PRIOR_STRENGTH,
            outlierZThreshold = outlierZThreshold,
            minLearnThreshold = minLearnThreshold?.toDouble() ?: HybridDynamicPriceDiscovery.DEFAULT_MIN_LEARN_THRESHOLD,
            minPrice = minPrice?.toDouble() ?: 0.0,
            emaNoFillTolerance = emaNoFillTolerance ?: HybridDynamicPriceDiscovery.DEFAULT_EMA_NO_FILL_TOLERANCE,
            learningRateDecay = learningRateDecay ?: HybridDynamicPriceDiscovery.DEFAULT_LEARNING_RATE_DECAY,
            adUnitId = adUnitId,
            stateStore = stateStore,
        )

    companion object {
        private const val TAG = "CacherYieldOptimizer"

        /** Starting price (eCPM) of the price discovery. */
        const val DEFAULT_PRICE = 1.0
        // These defaults apply in toPriceDiscovery whenever the hybrid config leaves the matching
        // field null.
        const val DEFAULT_EMA_ALPHA = 0.3
        const val DEFAULT_ADJUSTMENT = 0.2
        const val DEFAULT_FLOORS = 5
        const val DEFAULT_SAFE_FLOOR_PERCENT = 0.5
        const val DEFAULT_LEARNING_RATE = 0.1
        const val DEFAULT_PRIOR_STRENGTH = 1.0
    }
}
