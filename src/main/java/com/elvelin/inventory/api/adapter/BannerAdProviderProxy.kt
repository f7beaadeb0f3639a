/*
 * Extends the ad provider contract for banners with a size setup step that does nothing by
 * default, showing that may return no view, and size queries per activity.
 */
package com.elvelin.inventory.api.adapter

import android.app.Activity
import android.view.View
import com.elvelin.inventory.api.a11.A11BannerAdSize
import com.elvelin.inventory.api.core.BannerAdSizes

interface BannerAdProviderProxy : AdProviderProxy {
    fun setupAdSize(adSize: A11BannerAdSize) = Unit

    /** Show the ad and return the view. */
    fun show(): View?

    fun getBannerMaxSize(activity: Activity): BannerAdSizes?

    fun getBannerSize(activity: Activity): BannerAdSizes
}
