/*
 * Banner variant that adds the RtbDataConsumerAdapter marker to AdxBannerAdapter without changing
 * any behavior.
 */
package com.elvelin.inventory.navidad.adapters.adx

import android.app.Activity
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.rtb.RtbDataConsumerAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher

internal class AdxMediationBannerAdapter(
    creationContext: AdapterCreationContext.Banner,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
) : AdxBannerAdapter(creationContext, appServices, adAdapterCallbackDispatcher), RtbDataConsumerAdapter {
    /**
     * Pure delegation, so the banner load flow is exactly AdxBannerAdapter's.
     */
    override fun loadAd(activity: Activity) {
        super.loadAd(activity)
    }
}
