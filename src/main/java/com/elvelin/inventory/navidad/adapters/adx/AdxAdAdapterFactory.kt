/*
 * Creates the adapter for one ad request and prepares the SDK those adapters use. createAdapter
 * picks a class first by the factory implementation (DEFAULT or MEDIATION) and then by the ad unit
 * type. It gives that adapter a fresh callback dispatcher and copies the adjustment factor onto
 * it. initializeSdk times and logs its work, registers the device for test ads when either test
 * switch is set, and then runs AdmobProxy.initialize. Because initializeSdk is suspending, callers
 * wait for initialization to finish before going on.
 */
package com.elvelin.inventory.navidad.adapters.adx

import android.content.Context
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.AdTypes.BANNER
import com.elvelin.inventory.api.core.AdTypes.INTERSTITIAL
import com.elvelin.inventory.api.core.AdTypes.MREC
import com.elvelin.inventory.api.core.AdTypes.REWARDED
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.GoogleUtils
import com.elvelin.inventory.navidad.adapters.admob.AdmobProxy
import com.elvelin.inventory.navidad.adapters.adx.logger.elapsedInitMs
import com.elvelin.inventory.navidad.adapters.adx.logger.logAdxInitCompleted
import com.elvelin.inventory.navidad.adapters.adx.logger.logAdxSdkInit
import com.elvelin.inventory.navidad.adapters.adx.logger.startInitTiming
import com.elvelin.inventory.navidad.adapters.adx.tool.AdxTestValues
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.BaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.dispatcher.BaseAdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.factories.BaseAdAdapterFactory
import com.elvelin.inventory.navidad.o7.be.AdAdapterFactoryImpls
import com.elvelin.inventory.navidad.o7.be.AdAdapterFactoryImpls.DEFAULT
import com.elvelin.inventory.navidad.o7.be.AdAdapterFactoryImpls.MEDIATION
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig

internal class AdxAdAdapterFactory(private val appServices: AppServices) : BaseAdAdapterFactory() {

    /**
     * Fixed network identifier that this factory reports.
     */
    override val adNetworkId: String
        get() = "google_ad_manager"

    /**
     * Only these two implementations are declared here; any other factoryImpl reaching
     * createAdapter falls to the final else branch and yields null.
     */
    override val factoryImplementations: Set<AdAdapterFactoryImpls> = setOf(DEFAULT, MEDIATION)

    override fun createAdapter(creationContext: AdapterCreationContext): AdAdapter? {
        // Each adapter created gets its own dispatcher instance rather than sharing one.
        val adAdapterCallbackDispatcher = BaseAdAdapterCallbackDispatcher(appServices)
        val adapter: BaseAdAdapter? = when (creationContext.common.factoryImpl) {
            DEFAULT -> when (creationContext.common.adUnit.type) {
                // Banner adapters read the ad size from the banner-specific context, so this cast
                // throws ClassCastException if a banner unit arrives with any other context
                // subtype.
                BANNER -> AdxBannerAdapter(
                    creationContext = creationContext as AdapterCreationContext.Banner,
                    appServices = appServices,
                    adAdapterCallbackDispatcher = adAdapterCallbackDispatcher
                )

                INTERSTITIAL -> AdxInterstitialAdapter(creationContext, appServices, adAdapterCallbackDispatcher)
                REWARDED -> AdxRewardedAdapter(creationContext, appServices, adAdapterCallbackDispatcher)
                MREC -> AdxMrecAdapter(creationContext, appServices, adAdapterCallbackDispatcher)
                else -> null
            }
            MEDIATION -> when (creationContext.common.adUnit.type) {
                BANNER -> AdxMediationBannerAdapter(
                    creationContext = creationContext as AdapterCreationContext.Banner,
                    appServices = appServices,
                    adAdapterCallbackDispatcher = adAdapterCallbackDispatcher
                )

                INTERSTITIAL -> AdxMediationInterstitialAdapter(creationContext, appServices, adAdapterCallbackDispatcher)
                REWARDED -> AdxMediationRewardedAdapter(creationContext, appServices, adAdapterCallbackDispatcher)
                MREC -> AdxMediationMrecAdapter(creationContext, appServices, adAdapterCallbackDispatcher)
                else -> null
            }
            else -> null
        }
        // This is only set when an adapter was built; for an unsupported type or implementation
        // the null goes straight back to the caller.
        adapter?.adjustmentFactor = creationContext.common.adjustmentFactor
        return adapter
    }

    override suspend fun initializeSdk(
        context: Context,
        adapterConfig: NavidAdConfig.AdAdapterConfig,
        adType: AdTypes,
    ): Boolean {
        val initStarted = startInitTiming()
        val showTestAds = appServices.developmentModeService.showTestAds
        logAdxSdkInit(
            "Adx initializeSdk() called for ${adapterConfig.sdkId}/${adapterConfig.factoryImplementation}, " +
                "adType=$adType, testAds=$showTestAds, " +
                "debugTestDevice=${AdxTestValues.gamTestDevice}, " +
                "alreadyInitialized=${AdmobProxy.initCompleted}",
        )
        // Either the developer-mode setting or the debug flag is enough to register the current
        // device as a test device before initialization.
        if (showTestAds || AdxTestValues.gamTestDevice) {
            GoogleUtils.registerTestDevice(context)
        }
        val success = AdmobProxy.initialize(context)
        // The success flag goes only to the completion log, along with the milliseconds elapsed
        // since startInitTiming; the method itself returns true.
        logAdxInitCompleted("factory", success, elapsedInitMs(initStarted))
        return true
    }
}
