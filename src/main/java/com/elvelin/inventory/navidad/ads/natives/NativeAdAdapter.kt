package com.elvelin.inventory.navidad.ads.natives

import android.app.Activity
import com.elvelin.inventory.api.adapter.NativeAdPlaceholderViews
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapterShowCallback

/** Adapter for native ads: it draws its ad into the host's views and reports through the given callback. */
interface NativeAdAdapter : AdAdapter {
    fun show(activity: Activity, placeholderViews: NativeAdPlaceholderViews, adAdapterShowCallback: AdAdapterShowCallback)

    /** Takes the shown ad down. */
    fun closeAd()
}
