package com.elvelin.inventory.navidad.ads.banners

import android.app.Activity
import android.view.View
import com.elvelin.inventory.api.core.BannerAdSizes
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.core.adapters.AdAdapterShowCallback
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.BaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher

/** The base of the banner adapters: the loaded ad is a view, sized as [creationContext] says. */
abstract class BannerBaseAdAdapter(
    creationContext: AdapterCreationContext.Banner,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
) : BaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher) {

    // Read from the base's, which is set before the base's own initialisation reads it.
    override val creationContext: AdapterCreationContext.Banner
        get() = super.creationContext as AdapterCreationContext.Banner

    /** Subclasses load here and call it first; the base has nothing to add yet. */
    override fun loadAd(activity: Activity) = Unit

    /** The loaded ad's view; null when none is loaded (the subclass then reports the show failed). */
    abstract fun getAdView(): View?

    /** The view to show; the ad's events from now on go to [adAdapterShowCallback]. */
    fun getProviderAdView(adAdapterShowCallback: AdAdapterShowCallback): View? {
        adAdapterCallbackDispatcher.showCallback = adAdapterShowCallback
        return getAdView()
    }

    abstract fun getBannerAdSize(activity: Activity): BannerAdSizes

    abstract fun getBannerMaxAdSize(activity: Activity): BannerAdSizes
}
