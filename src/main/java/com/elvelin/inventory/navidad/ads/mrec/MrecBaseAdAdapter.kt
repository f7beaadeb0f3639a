package com.elvelin.inventory.navidad.ads.mrec

import android.view.View
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.core.adapters.AdAdapterShowCallback
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.BaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.storage.AdUnitResultStates

/** The base of the MREC adapters: the loaded ad is a view the display puts into its host view. */
abstract class MrecBaseAdAdapter(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
) : BaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher), MrecAdAdapter {

    /** A clicked MREC stays on screen, so it stays stored until it is closed. */
    override val storageLoadInvalidStates: List<AdUnitResultStates> = listOf(AdUnitResultStates.EXPIRED)

    /** The loaded ad's view; null when none is loaded (the subclass then reports the show failed). */
    abstract fun getAdView(): View?

    override fun getProviderAdView(adAdapterShowCallback: AdAdapterShowCallback): View {
        adAdapterCallbackDispatcher.showCallback = adAdapterShowCallback
        return checkNotNull(getAdView()) { "$adProviderId has no ad view" }
    }
}
