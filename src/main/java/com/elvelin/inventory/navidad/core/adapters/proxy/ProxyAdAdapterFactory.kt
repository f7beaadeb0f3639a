/*
 * Connects the ad engine's adapter lookup to external proxy factories. A config entry matches when
 * a factory's sdkId equals the network id (ignoring case) and its implementationId equals the
 * implementation's name. createAdapter also requires the factory's ad type to equal the unit's
 * type. It then asks that factory for a proxy and wraps the proxy in the adapter class for that
 * format, with a new callback dispatcher. Because isMatchingFactory ignores ad type, a network can
 * match there and still get null from createAdapter for a format no factory serves.
 */
package com.elvelin.inventory.navidad.core.adapters.proxy

import com.elvelin.inventory.api.adapter.AdProviderProxyFactory
import com.elvelin.inventory.api.adapter.BannerAdProviderProxy
import com.elvelin.inventory.api.adapter.FullpageAdProviderProxy
import com.elvelin.inventory.api.adapter.MrecAdProviderProxy
import com.elvelin.inventory.api.adapter.NativeAdProviderProxy
import com.elvelin.inventory.api.adapter.SplashAdProviderProxy
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.BaseAdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.factories.AdAdapterFactory
import com.elvelin.inventory.navidad.o7.be.AdAdapterFactoryImpls

/**
 * Hands the proxies of [proxyFactories] to the ad engine: a config entry naming a proxy factory's
 * network and implementation gets an adapter that drives the proxy made for the unit's format.
 */
class ProxyAdAdapterFactory(
    private val appServices: AppServices,
    private val proxyFactories: List<AdProviderProxyFactory>,
) : AdAdapterFactory {

    /**
     * This is true when any factory serves this network and implementation for any ad type.
     */
    override fun isMatchingFactory(adNetworkId: String, implementation: AdAdapterFactoryImpls): Boolean =
        proxyFactories.any { it.matches(adNetworkId, implementation) }

    override fun createAdapter(creationContext: AdapterCreationContext): AdAdapter? {
        val common = creationContext.common
        val type = common.adUnit.type
        // Factories are checked in list order, and the first one whose type, network and
        // implementation all match is used. If none matches, no adapter is made.
        val proxyFactory = proxyFactories.firstOrNull { it.adType == type && it.matches(common.adNetworkName, common.factoryImpl) }
            ?: return null
        // The proxy gets the unit's placements, payload, IBA flag and the RTB server URL from the
        // creation context.
        val proxy = proxyFactory.create(common.placements, common.payload, common.isIba, creationContext.rtb.serverUrl)
        // Each adapter gets its own dispatcher, so callbacks from different adapters are not
        // shared.
        val dispatcher = BaseAdAdapterCallbackDispatcher(appServices)
        // Each cast expects the factory for a type to create that type's proxy interface.
        // Interstitial and rewarded both take the full-page proxy. Any type without a case here
        // gives null.
        return when (type) {
            AdTypes.INTERSTITIAL -> ProxyInterstitialAdapter(creationContext, appServices, dispatcher, proxy as FullpageAdProviderProxy)
            AdTypes.REWARDED -> ProxyRewardedAdapter(creationContext, appServices, dispatcher, proxy as FullpageAdProviderProxy)
            AdTypes.SPLASH -> ProxySplashAdapter(creationContext, appServices, dispatcher, proxy as SplashAdProviderProxy)
            AdTypes.NATIVE -> ProxyNativeAdapter(creationContext, appServices, dispatcher, proxy as NativeAdProviderProxy)
            AdTypes.MREC -> ProxyMrecAdapter(creationContext, appServices, dispatcher, proxy as MrecAdProviderProxy)
            // A banner unit's context carries its size.
            AdTypes.BANNER -> ProxyBannerAdapter(
                creationContext as AdapterCreationContext.Banner, appServices, dispatcher, proxy as BannerAdProviderProxy,
            )
            else -> null
        }
    }

    /**
     * Only the network id is compared without regard to case. For example, sdkId "Net" matches
     * "NET", but implementationId must equal the enum constant's name exactly.
     */
    private fun AdProviderProxyFactory.matches(adNetworkId: String, implementation: AdAdapterFactoryImpls) =
        sdkId.equals(adNetworkId, ignoreCase = true) && implementationId == implementation.name
}
