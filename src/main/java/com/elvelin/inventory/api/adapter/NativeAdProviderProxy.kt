package com.elvelin.inventory.api.adapter

import android.app.Activity

/**
 * The ad renders into views the caller supplies instead of returning its own.
 */
interface NativeAdProviderProxy : AdProviderProxy {
    /** Show the ad in the given placeholder views. */
    fun show(activity: Activity, placeholderViews: NativeAdPlaceholderViews)
    /** Close the ad */
    fun closeAd()
}
