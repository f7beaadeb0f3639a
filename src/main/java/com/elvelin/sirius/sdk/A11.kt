package com.elvelin.sirius.sdk

import android.app.Application
import android.content.Context
import androidx.annotation.VisibleForTesting
import com.elvelin.felis.base.logger.client
import com.elvelin.felis.core.config.Config
import com.elvelin.felis.core.config.GeneralConfig
import com.elvelin.felis.core.info.EnvironmentInfo
import com.elvelin.felis.core.info.UidProvider
import com.elvelin.felis.core.networking.CommonQueryParamsProviderImpl
import com.elvelin.felis.core.networking.connectivity.ConnectivityObserver
import com.elvelin.felis.core.networking.util.AppKeyHolder
import com.elvelin.inventory.navidad.a11.config.A11ConfigService
import com.elvelin.inventory.navidad.a11.config.network.A11ConfigFetcher
import com.elvelin.inventory.navidad.a11.privacy.A11PrivacyServiceImpl
import com.elvelin.inventory.navidad.a11.telemetry.A11TelemetryService
import com.elvelin.inventory.navidad.a11.telemetry.A11TelemetryServiceImpl
import com.elvelin.inventory.navidad.a11.telemetry.config.A11TelemetryBaseUrlResolver
import com.elvelin.inventory.navidad.a11.telemetry.crypto.JweEncryptor
import com.elvelin.inventory.navidad.a11.telemetry.delivery.TelemetryDeliveryQueueImpl
import com.elvelin.inventory.navidad.a11.telemetry.heartbeat.UtcDayTrackerImpl
import com.elvelin.inventory.navidad.a11.telemetry.net.TelemetrySender
import com.elvelin.inventory.navidad.a11.telemetry.payload.FailurePayloadBuilder
import com.elvelin.inventory.navidad.a11.telemetry.payload.InitPayloadBuilder
import com.elvelin.inventory.navidad.core.common.AppLifecycleProviderImpl
import com.elvelin.sirius.api.BannerAd
import com.elvelin.sirius.api.InterstitialAd
import com.elvelin.sirius.api.Logger
import com.elvelin.sirius.api.MrecAd
import com.elvelin.sirius.api.Privacy
import com.elvelin.sirius.api.PublisherProvidedSignals
import com.elvelin.sirius.api.RewardedAd
import com.elvelin.sirius.api.SafeAreaMode
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import timber.log.Timber

/** The SDK's entry point. */
object A11 {
    internal const val PREFERENCES_NAME = "sdk.app.preferences"

    private val loggers = CopyOnWriteArrayList<Logger>()
    private val privacyService = A11PrivacyServiceImpl()

    /** The privacy settings; they may be set before init, from any thread. */
    val privacy: Privacy get() = privacyService

    /** What the publisher tells about its user; may be set before init, from any thread. */
    val publisherProvidedSignals: PublisherProvidedSignals = object : PublisherProvidedSignals {
        override fun setUserId(userId: String) = UidProvider.setUid(userId)

        override fun setPaidUser(paid: Boolean) {
            isPaidUser = paid
        }
    }

    @Volatile
    internal var isPaidUser: Boolean = false
        private set

    @Volatile
    internal var testAds: Boolean = false
        private set

    /** Where banners may be placed; null until the app gives it. */
    @Volatile
    internal var safeAreaMode: SafeAreaMode? = null
        private set

    /** Makes the background scope of each init. */
    @VisibleForTesting
    internal var newScope: () -> CoroutineScope = { CoroutineScope(SupervisorJob() + Dispatchers.Default) }

    @Volatile
    private var session: Session? = null
    private var lifecycleProvider: AppLifecycleProviderImpl? = null
    @Volatile
    private var ads: AdRuntime? = null

    /** The config service of the last init; null before init. */
    internal val configService: A11ConfigService? get() = session?.configService

    init {
        Timber.plant(LoggerTree(loggers))
    }

    /** Log lines of the SDK reach [logger] until it is removed. */
    fun addLogger(logger: Logger) {
        loggers.addIfAbsent(logger)
    }

    fun removeLogger(logger: Logger) {
        loggers.remove(logger)
    }

    /** Starts the SDK with the config fetched from [hostUrls], asked in order. */
    fun init(application: Application, appKey: String, hostUrls: List<String>) =
        start(application, appKey, hostUrls, staticConfig = null, seedConfig = null)

    /** Starts the SDK with [staticConfig] as it is; nothing is fetched. */
    fun init(application: Application, appKey: String, staticConfig: String) =
        start(application, appKey, emptyList(), staticConfig = staticConfig, seedConfig = null)

    /** Starts the SDK with [seedConfig] at once, until the config fetched from [hostUrls] arrives. */
    fun init(application: Application, appKey: String, seedConfig: String, hostUrls: List<String>) =
        start(application, appKey, hostUrls, staticConfig = null, seedConfig = seedConfig)

    fun setTestAds(enabled: Boolean) {
        log().i("test ads ${if (enabled) "on" else "off"}")
        testAds = enabled
    }

    fun setSafeAreaMode(mode: SafeAreaMode) {
        safeAreaMode = mode
        ads?.onSafeAreaChanged()
    }

    /** The interstitial of [adUnitId]; the same one each time. Needs an init first. */
    fun getInterstitialAd(adUnitId: String): InterstitialAd = adRuntime().interstitial(adUnitId)

    /** The rewarded ad of [adUnitId]; the same one each time. Needs an init first. */
    fun getRewardedAd(adUnitId: String): RewardedAd = adRuntime().rewarded(adUnitId)

    /** The MREC of [adUnitId]; the same one each time. Needs an init first. */
    fun getMrecAd(adUnitId: String): MrecAd = adRuntime().mrec(adUnitId)

    /** The banner of [adUnitId]; the same one each time. Needs an init first. */
    fun getBannerAd(adUnitId: String): BannerAd = adRuntime().banner(adUnitId)

    internal fun adRuntime() = checkNotNull(ads) { "A11.init must come before the ads" }

    @Synchronized
    private fun start(
        application: Application,
        appKey: String,
        hostUrls: List<String>,
        staticConfig: String?,
        seedConfig: String?,
    ) {
        log().i("init with ${hostUrls.size} host(s)${if (staticConfig != null) ", static config" else ""}${if (seedConfig != null) ", seed config" else ""}")
        AppKeyHolder.appKey = appKey
        session?.close()
        val lifecycle = lifecycleProvider?.takeIf { it.application === application }
            ?: AppLifecycleProviderImpl(application).also { lifecycleProvider = it }
        val runtime = ads?.takeIf { it.application === application }
            ?: AdRuntime(application, lifecycle, privacyService, { safeAreaMode }) { testAds }.also { ads = it }
        session = Session(application, newScope(), lifecycle, hostUrls).also {
            it.telemetry.onSdkInit()
            it.configService.start(it.configFetcher, staticConfig, seedConfig)
            runtime.use(it.configService)
        }
    }

    /** The objects of one init, joined by hand. */
    private class Session(
        context: Context,
        val scope: CoroutineScope,
        lifecycle: AppLifecycleProviderImpl,
        hostUrls: List<String>,
    ) {
        val configService = A11ConfigService(scope)
        private val connectivity = ConnectivityObserver(context)
        private val paramsProvider = CommonQueryParamsProviderImpl(
            context,
            object : Config {
                override suspend fun getGeneral(): GeneralConfig? = configService.a11Config.value?.general
            },
            EnvironmentInfo(context),
            connectivity,
        )
        val configFetcher = A11ConfigFetcher(hostUrls, paramsProvider)
        val telemetry: A11TelemetryService = A11TelemetryServiceImpl(
            scope = scope,
            configService = configService,
            configFetcher = configFetcher,
            initPayloadBuilder = InitPayloadBuilder(paramsProvider),
            failurePayloadBuilder = FailurePayloadBuilder(paramsProvider),
            encryptor = JweEncryptor(configService),
            queue = TelemetryDeliveryQueueImpl(
                scope,
                TelemetrySender(),
                A11TelemetryBaseUrlResolver(configService),
                privacyService,
                connectivity,
            ),
            appLifecycleProvider = lifecycle,
            dayTracker = UtcDayTrackerImpl { context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE) },
        )

        fun close() {
            telemetry.reset()
            scope.cancel()
        }
    }

    private fun log() = Timber.client("sdk")
}
