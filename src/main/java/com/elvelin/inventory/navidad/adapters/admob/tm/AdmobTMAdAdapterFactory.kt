/*
 * Creates TM-implementation ad adapters for the google_admob network and starts the AdMob SDK
 * through AdmobProxy. createAdapter picks the adapter class from the ad unit's type and gives each
 * adapter a callback dispatcher built from the shared AppServices. initializeSdk reports success
 * as soon as AdmobProxy.initialize returns.
 */
package com.elvelin.inventory.navidad.adapters.admob.tm

import android.content.Context
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.admob.AdmobProxy
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.BaseAdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.factories.BaseAdAdapterFactory
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.navidad.o7.be.AdAdapterFactoryImpls
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig

/**
 * Factory for the TM implementation of the Google AdMob network.
 */
class AdmobTMAdAdapterFactory(
    private val appServices: AppServices
) : BaseAdAdapterFactory() {
    override val adNetworkId: String = "google_admob"
    override val factoryImplementations = setOf(AdAdapterFactoryImpls.TM)


    override fun createAdapter(creationContext: AdapterCreationContext): AdAdapter? {
        // A new dispatcher is built on every call, so no two adapters share one.
        val callbackDispatcher = BaseAdAdapterCallbackDispatcher(appServices)
        // Ad types other than banner, interstitial and rewarded yield null.
        return when (creationContext.common.adUnit.type) {
            // Only banners need the Banner creation context, and this cast throws
            // ClassCastException if a banner ad unit arrives with another kind.
            AdTypes.BANNER -> AdmobTMBanner(creationContext as AdapterCreationContext.Banner, appServices, callbackDispatcher)
            AdTypes.INTERSTITIAL -> AdmobTMInterstitial(creationContext, appServices, callbackDispatcher)
            AdTypes.REWARDED -> AdmobTMRewarded(creationContext, appServices, callbackDispatcher)
            else -> null
        }
    }

    /**
     * Initialize the Admob SDK.
     *
     * @param context app context for SDK initialization
     * @param adapterConfig the adapter configuration details
     */
    override suspend fun initializeSdk(context: Context, adapterConfig: NavidAdConfig.AdAdapterConfig, adType: AdTypes): Boolean {
        logger().info("SDK_INIT: AdmobTM initializeSdk() called for ${adapterConfig.sdkId}/${adapterConfig.factoryImplementation}")
        AdmobProxy.initialize(context)
        return true
    }
}
