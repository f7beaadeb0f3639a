/*
 * Drives CacherYieldOptimizer under Robolectric with a virtual-time scheduler, one fake network
 * factory and an in-memory ad storage. Price discovery state is kept in SharedPreferences. The
 * optimizer is built inside runTest, so its loads and timers run only when a test advances or runs
 * the scheduler. Assertions read which adapters the network made, what storage holds and the EMA
 * price in the state store. The last test exercises HybridDynamicPriceDiscovery on its own.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer

import android.app.Activity
import android.content.Context
import androidx.lifecycle.Lifecycle
import com.elvelin.inventory.api.adapter.errors.AdAdapterLoadErrors
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.a11.config.A11ConfigParser
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapterLoadCallback
import com.elvelin.inventory.navidad.core.adapters.AdAdapterProcessorLoadCallback
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.EventMetadata
import com.elvelin.inventory.navidad.core.adapters.dispatcher.BaseAdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.adapters.filters.AdapterFilter
import com.elvelin.inventory.navidad.core.adapters.filters.context.AdapterFilterContext
import com.elvelin.inventory.navidad.core.common.AdSelectorResults
import com.elvelin.inventory.navidad.core.common.AppLifecycleProvider
import com.elvelin.inventory.navidad.core.factories.AdAdapterFactory
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallResult
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscoveryStateStore
import com.elvelin.inventory.navidad.core.pricediscovery.SharedPreferencesPriceDiscoveryStateStore
import com.elvelin.inventory.navidad.core.pricediscovery.hybrid.HybridDynamicPriceDiscovery
import com.elvelin.inventory.navidad.core.selection.PublisherAdConfig
import com.elvelin.inventory.navidad.core.selection.RequestContext
import com.elvelin.inventory.navidad.core.selection.context.SelectorControllerContext
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.core.storage.AdUnitResultStates
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.FloorLossConfig
import com.elvelin.inventory.navidad.o7.be.AdAdapterFactoryImpls
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import com.elvelin.sirius.api.AdImpressionValue
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.LoadError
import java.math.BigDecimal
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CacherYieldOptimizerTest {
    private val unit = AdUnits("inter", AdTypes.INTERSTITIAL)

    /** The unit's part of the config document: starting at 1.0 eCPM, ads kept 10 s, asleep after 2 failed loads. */
    private val unitConfig = A11ConfigParser.parse(
        """{"aUs":[{"id":"inter","f":"INTERSTITIAL","aAs":[{"sI":"net"}],"yO":{
           "hD":{"p":1.0,"eA":0.5,"a":0.2,"eF":5,"sFP":0.5},"mA":10000,
           "nF":{"epsilon":0.01,"sleepAfterNoFillsEpsilon":5,"sleepAfterNoFillsGeneric":2}}}]}""",
    ).adUnits!!.single()

    /**
     * The price state lives here, which is how emaPrice reads back what the optimizer stored.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("pd", Context.MODE_PRIVATE)
    private val stateStore = SharedPreferencesPriceDiscoveryStateStore(prefs)
    private val activity = Robolectric.buildActivity(Activity::class.java).get()
    /**
     * network.made and storage.ready are the records most assertions compare against.
     */
    private val network = Network()
    private val storage = Storage()

    /**
     * The optimizer's coroutines run in backgroundScope, which runTest cancels at the end. They
     * use a dispatcher on the same testScheduler, so advanceTimeBy and runCurrent decide when its
     * loads and expiry timers run.
     */
    private fun TestScope.optimizer(): CacherYieldOptimizer {
        var tick = 0L
        return CacherYieldOptimizer(
            listOf(network),
            object : AppLifecycleProvider {
                override val events = emptyFlow<Lifecycle.Event>()
                override fun isStarted() = true
            },
            stateStore,
            backgroundScope,
            StandardTestDispatcher(testScheduler),
            // A clock that moves on with each reading, as a real one does.
            now = { testScheduler.currentTime + tick++ },
        )
    }

    /**
     * Runs one selection for the inter unit: floor becomes the publisher floor price, and config
     * lets a test pass an altered copy of the unit config.
     */
    private suspend fun CacherYieldOptimizer.select(floor: BigDecimal? = null, config: NavidAdConfig.AdUnitConfig = unitConfig) =
        startSelection(activity, unit, config.yieldOptimizer, config, PublisherAdConfig(floor), storage, AppServices(), SelectorControllerContext())

    /**
     * The EMA price stored under the unit's key; the !! fails the test if nothing was stored yet.
     */
    private fun emaPrice() = stateStore.getBigDecimal(PriceDiscoveryStateStore.hybridEmaPriceKey("inter"))!!.toDouble()

    @Test
    fun `price discovery prices the call, a fill is cached and answers the next load, a closed ad frees its call`() = runTest {
        // The raw revenue 0.003 per impression is 3.0 per thousand, the eCPM the price discovery
        // learns from.
        val yo = optimizer()
        val best = mutableListOf<AdInfo?>()
        yo.setBestLoadedAdObserver { best += it }
        // Storage is empty, so this select loads through the network; the call id is the unit id
        // with a counter from 0.
        val first = yo.select() as AdSelectorResults.Loaded
        // The highest EMA floor: 1.0 raised by the adjustment of 0.2.
        assertEquals(1.2, network.made[0].requestContext!!.blockFloorPrice!!, 1e-9)
        assertEquals("inter-0", first.adInfo.adCallId)
        // The fill at 3.0 eCPM moves the EMA half way from 1.0.
        assertEquals(2.0, emaPrice(), 1e-9)
        assertEquals(listOf(network.made[0]), storage.ready)
        assertEquals(listOf(first.adInfo), best)

        // The second select is answered from the cache: the same adapter comes back and the
        // network makes no new one.
        val second = yo.select() as AdSelectorResults.Loaded
        assertSame(first.adAdapter, second.adAdapter)
        assertEquals(1, network.made.size)

        // A show takes the ad from storage.
        assertSame(first.adAdapter, storage.take())
        // Shown and then closed, the freed call lets the optimizer load again. runCurrent runs
        // that load, which creates a second adapter, and storage then holds only it. The close
        // callback receives false.
        yo.notifyAdShown(first.adAdapter.adProviderId)
        var hasNext: Boolean? = null
        yo.notifyAdClosed(first.adAdapter.adProviderId) { hasNext = it }
        runCurrent()
        assertEquals(false, hasNext)
        assertEquals(2, network.made.size)
        assertEquals(listOf(network.made[1]), storage.ready)
    }

    @Test
    fun `no-fills in a row put the cacher to sleep`() = runTest {
        // With revenue null every load fails with NO_FILL.
        network.revenue = null
        val yo = optimizer()
        assertEquals(LoadError.NO_FILL, (yo.select() as AdSelectorResults.Failed).reason)
        // After two no-fills in a row the cacher sleeps, so a minute of virtual time brings just
        // one retry: two adapters in all.
        testScheduler.advanceTimeBy(60_000)
        runCurrent()
        assertEquals(2, network.made.size)
    }

    @Test
    fun `an ad past its max age is dropped and replaced`() = runTest {
        val yo = optimizer()
        // The config keeps ads 10000 ms. One millisecond past that, the optimizer cleans up the
        // cached adapter and stores a replacement.
        yo.select()
        testScheduler.advanceTimeBy(10_001)
        runCurrent()
        assertTrue(network.made[0].cleaned)
        assertEquals(listOf(network.made[1]), storage.ready)
    }

    @Test
    fun `an external loss and a floor loss raise the prices, unless floor loss is off`() = runTest {
        val yo = optimizer()
        yo.select()
        // A bid of 5.0 beat the cached 3.0: learned as a fill at 5.0.
        yo.notifyLossToExternal(BigDecimal(5))
        runCurrent()
        // The same half step as the first fill: 2.0 + 0.5 × (5.0 − 2.0) = 3.5.
        assertEquals(3.5, emaPrice(), 1e-9)

        // A floor of 4.0 above the cached ad is a loss too, and the ad below it is withheld.
        assertEquals(LoadError.NO_FILL, (yo.select(BigDecimal(4)) as AdSelectorResults.Failed).reason)
        // The floor is learned as a fill at 4.0: 3.5 + 0.5 × (4.0 − 3.5) = 3.75.
        assertEquals(3.75, emaPrice(), 1e-9)

        // Reconfigured without floor loss, the same load gets the cached ad and learns nothing.
        val noFloorLoss = unitConfig.copy(yieldOptimizer = unitConfig.yieldOptimizer.copy(floorLoss = FloorLossConfig(enabled = false)))
        // copy keeps every other unit setting, so only the floor-loss switch differs from the
        // calls above.
        assertSame(network.made[0], (yo.select(BigDecimal(4), noFloorLoss) as AdSelectorResults.Loaded).adAdapter)
        assertEquals(3.75, emaPrice(), 1e-9)
    }

    @Test
    fun `hybrid discovery turns Bayesian after the configured fills and a new instance finds it again`() {
        // Each call builds a new instance over the same prefs; nFillsSwitch = 2 sets how many
        // fills EMA mode lasts.
        fun discovery() = HybridDynamicPriceDiscovery(
            coldMode = HybridDynamicPriceDiscovery.ColdModeBehavior.DEFAULT, price = 1.0, emaAlpha = 0.5,
            adjustment = 0.2, nFloors = 5, safeFloorPercent = 0.5, nFillsSwitch = 2, learningRate = 0.1,
            priorStrength = 1.0, outlierZThreshold = null, adUnitId = "inter",
            stateStore = SharedPreferencesPriceDiscoveryStateStore(prefs),
        )
        val first = discovery()
        // One fill leaves the mode at ema. The second reaches nFillsSwitch, and the event data's m
        // entry turns bayesian.
        first.update("c", BigDecimal("1.2"), AdCallResult.Fill(BigDecimal(3)))
        assertEquals("ema", first.makeEventData(null)["m"])
        first.update("c", BigDecimal("1.2"), AdCallResult.Fill(BigDecimal("2.5")))
        val state = first.makeEventData(null)
        assertEquals("bayesian", state["m"])

        // A fresh instance reads the stored state when built, so its mode and its mu and lS
        // entries match the first instance's.
        val restored = discovery().makeEventData(null)
        assertEquals("bayesian", restored["m"])
        assertEquals(state["mu"], restored["mu"])
        assertEquals(state["lS"], restored["lS"])
    }

    /** The network "net": fills at [revenue] (raw, per impression), or no-fills when it is null. */
    private class Network : AdAdapterFactory {
        var revenue: Double? = 0.003
        val made = mutableListOf<TestAdapter>()

        /**
         * made.size is read before the add, so adapters are named net-0, net-1 and so on. Each
         * keeps the revenue current when it was created.
         */
        override fun createAdapter(creationContext: AdapterCreationContext) =
            TestAdapter(creationContext, revenue, "net-${made.size}").also { made += it }

        /**
         * Matches only the id net with the default implementation, the sI the unit config names.
         */
        override fun isMatchingFactory(adNetworkId: String, implementation: AdAdapterFactoryImpls) =
            adNetworkId == "net" && implementation == AdAdapterFactoryImpls.DEFAULT
    }

    private class TestAdapter(
        override val creationContext: AdapterCreationContext,
        private val revenue: Double?,
        override val adProviderId: String,
    ) : AdAdapter {
        var cleaned = false
        override var adInfo = AdInfo(adCallId = "", sdkAdapter = "net")
        override var requestContext: RequestContext? = null

        /**
         * Null revenue reports NO_FILL at once. Otherwise adInfo takes the call id from the
         * request context and the revenue as a precise USD value, and success is reported
         * synchronously.
         */
        override fun loadNewAd(adAdapterLoadCallback: AdAdapterLoadCallback, activity: Activity, requestContext: RequestContext) {
            if (revenue == null) return adAdapterLoadCallback.onAdLoadFailed(this, AdRequestError(AdAdapterLoadErrors.NO_FILL, "none"))
            adInfo = AdInfo(requestContext.adCallId, "net", adImpressionValue = AdImpressionValue(revenue, "USD", AdImpressionValue.ValuationMethod.PRECISE))
            adAdapterLoadCallback.onAdLoaded(this)
        }

        override fun cleanup() {
            cleaned = true
        }

        /**
         * Fixed values with no behaviour of their own, there to fill out the AdAdapter interface.
         */
        override val adAdapterCallbackDispatcher = BaseAdAdapterCallbackDispatcher(AppServices())
        override val adNetworkName = "net"
        override var storageCount = 0
        override val adapterLoadTimeoutMillis = 10_000L
        override val filterContext = object : AdapterFilterContext {}
        override var adjustmentFactor: Double? = null
        override var tailMediationAdjustmentFactor: Double? = null
        override var score: Double? = null
        override var eventMetadata: EventMetadata? = null
        override val adapterParameters = emptyMap<String, Any?>()
        override fun getActiveAdapterFilterByAdUnit(adUnit: AdUnits) = object : AdapterFilter {}
        override fun getActiveAdapterFilter(requestContext: RequestContext) = object : AdapterFilter {}
        override val storageLoadedStates = emptyList<AdUnitResultStates>()
        override val storageLoadInvalidStates = emptyList<AdUnitResultStates>()
        override val isOfflineAd = false
        override fun onAdTimeout() = true
        override fun prepareNewAd(adAdapterLoadCallback: AdAdapterProcessorLoadCallback, activity: Activity, requestContext: RequestContext) = Unit
    }

    private class Storage : AdStorageController {
        val ready = mutableListOf<AdAdapter>()
        private val onConsumed = mutableMapOf<AdAdapter, () -> Unit>()

        /**
         * Storing the same adapter twice keeps one entry but replaces its consume callback.
         */
        override fun storeReadyAd(adapter: AdAdapter, price: BigDecimal, onConsumed: () -> Unit) {
            if (adapter !in ready) ready += adapter
            this.onConsumed[adapter] = onConsumed
        }

        override fun removeAd(adapter: AdAdapter) {
            ready -= adapter
        }

        override fun getStorage() = null
        override fun expireAdResultForSelection(otherAdapterFailReason: Int, adProviderId: String) = Unit

        /**
         * Takes the oldest ready ad and runs its consume callback, as a show would. It throws if
         * storage is empty.
         */
        fun take(): AdAdapter = ready.removeAt(0).also { onConsumed.remove(it)!!() }
    }
}
