/*
 * Creates header-bidding renderer adapters for the "google_admob" network, picking the adapter
 * class from the ad unit type. Each createAdapter call builds its own RtbFetcher aimed at the
 * creation context's RTB server URL, an ImpressionTracking on the app task executor and a callback
 * dispatcher. Nothing is shared between the adapters it returns.
 */
package com.elvelin.inventory.navidad.adapters.admobhb

import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbFetcher
import com.elvelin.inventory.navidad.adapters.rtb.creative.ImpressionTracking
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.BaseAdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.factories.BaseAdAdapterFactory
import com.elvelin.inventory.navidad.o7.be.AdAdapterFactoryImpls

internal class AdmobHBRendererAdAdapterFactory(
    val appServices: AppServices,
) : BaseAdAdapterFactory() {

    /**
     * Ties this factory to the HB_RENDERER implementation so it is only chosen for header-bidding
     * renderer units.
     */
    override val factoryImplementations = setOf(AdAdapterFactoryImpls.HB_RENDERER)

    override val adNetworkId = "google_admob"

    override fun createAdapter(creationContext: AdapterCreationContext): AdAdapter? {
        val rtbFetcher = RtbFetcher(creationContext.rtb.serverUrl)
        // Impression pings go out through the fetcher on the app's task executor.
        val impressionTracking = ImpressionTracking(rtbFetcher, appServices.taskExecutorService)

        val callbackDispatcher = BaseAdAdapterCallbackDispatcher(appServices)
        // Banner units must come with a Banner creation context, or the cast throws
        // ClassCastException; ad types other than banner, interstitial and rewarded return null,
        // so no adapter is created.
        return when (creationContext.common.adUnit.type) {
            AdTypes.BANNER -> AdMobHBRendererBannerAdapter(
                creationContext as AdapterCreationContext.Banner,
                appServices,
                callbackDispatcher,
                impressionTracking)

            AdTypes.INTERSTITIAL -> AdMobHBRendererInterstitialAdapter(
                creationContext,
                appServices,
                callbackDispatcher,
                impressionTracking
            )

            AdTypes.REWARDED -> AdMobHBRendererRewardedAdapter(
                creationContext,
                appServices,
                callbackDispatcher,
                impressionTracking
            )

            else -> null
        }
    }
}
