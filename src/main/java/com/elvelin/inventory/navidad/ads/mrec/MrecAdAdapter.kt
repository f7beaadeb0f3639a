/*
 * Extends AdAdapter with building the provider's MREC view for a show callback and with closing
 * that ad.
 */
package com.elvelin.inventory.navidad.ads.mrec

import android.view.View
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapterShowCallback

interface MrecAdAdapter : AdAdapter {
    fun getProviderAdView(adAdapterShowCallback: AdAdapterShowCallback): View
    fun closeAd()
}
