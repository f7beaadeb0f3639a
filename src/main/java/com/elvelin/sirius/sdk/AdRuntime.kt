package com.elvelin.sirius.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.View
import com.elvelin.inventory.api.O7AdsLoadCallback
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.DevelopmentModeService
import com.elvelin.inventory.navidad.a11.config.A11ConfigService
import com.elvelin.inventory.navidad.a11.privacy.A11PrivacyService
import com.elvelin.inventory.navidad.adapters.admob.AdmobFactory
import com.elvelin.inventory.navidad.adapters.admob.tm.AdmobTMAdAdapterFactory
import com.elvelin.inventory.navidad.adapters.admobhb.AdmobHBRendererAdAdapterFactory
import com.elvelin.inventory.navidad.adapters.adx.AdxAdAdapterFactory
import com.elvelin.inventory.navidad.ads.banners.BannerAdDisplayController
import com.elvelin.inventory.navidad.ads.banners.core.BannerAdUnit
import com.elvelin.inventory.navidad.ads.interstitials.core.InterstitialAdUnit
import com.elvelin.inventory.navidad.ads.mrec.MrecAdContainerChoreographer
import com.elvelin.inventory.navidad.ads.mrec.MrecAdDisplayControllerImpl
import com.elvelin.inventory.navidad.ads.mrec.core.MrecAdStorageController
import com.elvelin.inventory.navidad.ads.mrec.core.MrecAdUnit
import com.elvelin.inventory.navidad.ads.natives.NativeAdDisplayControllerImpl
import com.elvelin.inventory.navidad.ads.rewarded.core.RewardedAdSelectorControllerImpl
import com.elvelin.inventory.navidad.ads.rewarded.core.RewardedAdUnit
import com.elvelin.inventory.navidad.ads.splash.SplashAdDisplayControllerImpl
import com.elvelin.inventory.navidad.core.adapters.proxy.ProxyAdAdapterFactory
import com.elvelin.inventory.navidad.core.common.AppLifecycleProvider
import com.elvelin.inventory.navidad.core.common.TaskExecutorServiceImpl
import com.elvelin.inventory.navidad.core.common.running.DisplayStateControllerImpl
import com.elvelin.inventory.navidad.core.display.AdDisplayRegistry
import com.elvelin.inventory.navidad.core.display.FullpageAdDisplayControllerImpl
import com.elvelin.inventory.navidad.core.factories.AdAdapterFactoryRegistry
import com.elvelin.inventory.navidad.core.pricediscovery.SharedPreferencesPriceDiscoveryStateStore
import com.elvelin.inventory.navidad.core.selection.AdSelectorController
import com.elvelin.inventory.navidad.core.selection.AdSelectorControllerImpl
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.core.storage.AdStorageControllerImpl
import com.elvelin.inventory.navidad.core.yieldoptimizer.CacherYieldOptimizer
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import com.elvelin.sirius.api.Ad
import com.elvelin.sirius.api.BannerAd
import com.elvelin.sirius.api.InterstitialAd
import com.elvelin.sirius.api.MrecAd
import com.elvelin.sirius.api.RewardedAd
import com.elvelin.sirius.api.SafeAreaMode
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The ad side of the SDK for [application], joined by hand: the services the units and adapters
 * share, the networks' adapter factories, and one unit per ad unit id. Units take their part of the
 * config from the config service of the latest init.
 */
internal class AdRuntime(
    val application: Application,
    private val appLifecycleProvider: AppLifecycleProvider,
    privacyService: A11PrivacyService,
    safeAreaMode: () -> SafeAreaMode?,
    testAds: () -> Boolean,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val appServices = AppServices(
        taskExecutorService = TaskExecutorServiceImpl(scope),
        privacyService = privacyService,
        developmentModeService = DevelopmentModeService(testAds),
        safeAreaMode = safeAreaMode,
    )
    private val factories = AdAdapterFactoryRegistry(
        listOf(
            AdxAdAdapterFactory(appServices),
            AdmobTMAdAdapterFactory(appServices),
            AdmobHBRendererAdAdapterFactory(appServices),
            ProxyAdAdapterFactory(
                appServices,
                listOf(
                    AdmobFactory.Banner(appServices), AdmobFactory.Interstitial(appServices), AdmobFactory.Mrec(appServices),
                    AdmobFactory.Native(appServices), AdmobFactory.Rewarded(appServices), AdmobFactory.Splash(appServices),
                ),
            ),
        ),
    )
    private val displayRegistry = AdDisplayRegistry()
    private val stateStore = SharedPreferencesPriceDiscoveryStateStore(
        application.getSharedPreferences(A11.PREFERENCES_NAME, Context.MODE_PRIVATE),
    )
    private val units = ConcurrentHashMap<String, Ad>()
    private val selectors = ConcurrentHashMap<AdUnits, AdSelectorController>()

    /** MrecAdStorageController's assisted factory, by hand: nothing generates it here. */
    private val mrecStorages = object : MrecAdStorageController.Factory {
        override fun create(adUnit: AdUnits) = MrecAdStorageController(appServices, adUnit)
    }

    @Volatile private var configService: A11ConfigService? = null
    private var sdkInitJob: Job? = null

    /** From now on units take their config from [configService]; each config resolved there initialises the SDKs it names. */
    @Synchronized
    fun use(configService: A11ConfigService) {
        this.configService = configService
        sdkInitJob?.cancel()
        sdkInitJob = scope.launch {
            configService.a11Config.filterNotNull().collect { factories.initializeSdks(application, it.adUnits.orEmpty()) }
        }
    }

    /** The interstitial of [adUnitId], made the first time it is asked for. */
    fun interstitial(adUnitId: String): InterstitialAd = units.computeIfAbsent(adUnitId) { id ->
        val adUnit = AdUnits(id, AdTypes.INTERSTITIAL)
        InterstitialAdUnit(
            adUnit,
            newSelector(adUnit),
            fullpageDisplay(adUnit),
            scope,
            Dispatchers.Main,
            appServices.lifecycleTelemetry,
        )
    } as InterstitialAd

    /** The rewarded ad of [adUnitId], made the first time it is asked for. */
    fun rewarded(adUnitId: String): RewardedAd = units.computeIfAbsent(adUnitId) { id ->
        val adUnit = AdUnits(id, AdTypes.REWARDED)
        RewardedAdUnit(
            adUnit,
            RewardedAdSelectorControllerImpl(adUnit, yieldOptimizer(), storage(adUnit), appServices, appLifecycleProvider, ::adUnitConfig),
            fullpageDisplay(adUnit),
            scope,
            Dispatchers.Main,
            appServices.lifecycleTelemetry,
        )
    } as RewardedAd

    /** The MREC of [adUnitId], made the first time it is asked for; leaving the screen closes its ad. */
    fun mrec(adUnitId: String): MrecAd = units.computeIfAbsent(adUnitId) { id ->
        val adUnit = AdUnits(id, AdTypes.MREC)
        val storage = mrecStorages.create(adUnit).also(displayRegistry::register)
        val display = MrecAdDisplayControllerImpl(
            storage, displayRegistry, displayRegistry, appServices.taskExecutorService, appServices,
            MrecAdContainerChoreographer(), DisplayStateControllerImpl(), adUnit,
        )
        MrecAdUnit(
            adUnit,
            newSelector(adUnit, storage),
            display,
            application,
            scope,
            Dispatchers.Main,
            appServices.lifecycleTelemetry,
        ).also { it.view.closeOnDetach(display::close) }
    } as MrecAd

    /** The banner of [adUnitId], made the first time it is asked for; leaving the screen closes its ad. */
    fun banner(adUnitId: String): BannerAd = units.computeIfAbsent(adUnitId) { id ->
        val adUnit = AdUnits(id, AdTypes.BANNER)
        val display = BannerAdDisplayController(displayRegistry, displayRegistry, appServices.taskExecutorService, appServices, adUnit)
        BannerAdUnit(
            adUnit,
            newSelector(adUnit),
            display,
            application,
            scope,
            Dispatchers.Main,
            appServices.lifecycleTelemetry,
        ).also { it.adView.closeOnDetach(display::close) }
    } as BannerAd

    /** The shown banners move clear of the new safe-area insets. */
    fun onSafeAreaChanged() = units.values.filterIsInstance<BannerAdUnit>().forEach { it.onSafeAreaChanged() }

    private fun View.closeOnDetach(close: () -> Unit) = addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) = Unit

        override fun onViewDetachedFromWindow(view: View) = close()
    })

    /** Loads an ad of [adUnit], a format with no public unit (app-open, native), in [activity]; [callback] hears the outcome. */
    fun load(adUnit: AdUnits, activity: Activity, callback: O7AdsLoadCallback) {
        scope.launch { selector(adUnit).startSelection(activity, callback) }
    }

    /** Shows the app-open ads of [adUnit]. */
    fun splashDisplay(adUnit: AdUnits) =
        SplashAdDisplayControllerImpl(displayRegistry, displayRegistry, appServices.taskExecutorService, appServices, adUnit)
            .apply { setAdShowLifecycleListener(selector(adUnit)) }

    /** Shows the native ads of [adUnit] in the app's views. */
    fun nativeDisplay(adUnit: AdUnits) =
        NativeAdDisplayControllerImpl(displayRegistry, displayRegistry, appServices.taskExecutorService, appServices, adUnit)
            .apply { setAdShowLifecycleListener(selector(adUnit)) }

    /** The selection of a format with no public unit, made the first time it is asked for. */
    private fun selector(adUnit: AdUnits): AdSelectorController = selectors.computeIfAbsent(adUnit) { newSelector(it) }

    /** A new selection of [adUnit] over [storage]. */
    private fun newSelector(adUnit: AdUnits, storage: AdStorageController = storage(adUnit)) =
        AdSelectorControllerImpl(adUnit, yieldOptimizer(), storage, appServices, appLifecycleProvider, ::adUnitConfig)

    private fun storage(adUnit: AdUnits) = AdStorageControllerImpl(adUnit).also(displayRegistry::register)

    private fun yieldOptimizer() = CacherYieldOptimizer(factories.factories, appLifecycleProvider, stateStore, scope)

    private fun fullpageDisplay(adUnit: AdUnits) =
        FullpageAdDisplayControllerImpl(displayRegistry, displayRegistry, appServices.taskExecutorService, appServices, adUnit)

    /** The unit's part of the config; waits for the config of the latest init to be resolved. */
    private suspend fun adUnitConfig(adUnit: AdUnits): NavidAdConfig.AdUnitConfig? {
        val service = configService ?: return null
        val config = withTimeoutOrNull(CONFIG_WAIT) { service.a11Config.filterNotNull().first() } ?: return null
        return config.adUnits?.firstOrNull { it.id == adUnit.id && it.format == adUnit.type }
    }

    private companion object {
        val CONFIG_WAIT = 30.seconds
    }
}
