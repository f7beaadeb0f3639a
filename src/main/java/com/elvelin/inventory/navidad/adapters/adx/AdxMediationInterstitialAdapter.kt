/*
 * Interstitial variant that inherits everything from AdxInterstitialAdapter and, unlike the banner
 * and MREC variants, does not implement RtbDataConsumerAdapter.
 */
package com.elvelin.inventory.navidad.adapters.adx

import android.app.Activity
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher

internal class AdxMediationInterstitialAdapter(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
) : AdxInterstitialAdapter(creationContext, appServices, adAdapterCallbackDispatcher) {
    /**
     * Pure delegation, including the hybrid RTB request id lookup in the parent.
     */
    override fun loadAd(activity: Activity) {
        super.loadAd(activity)
    }
}
