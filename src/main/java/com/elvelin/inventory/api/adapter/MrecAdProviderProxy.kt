package com.elvelin.inventory.api.adapter

import android.view.View

/**
 * The caller places the returned view and calls closeAd to dismiss it.
 */
interface MrecAdProviderProxy : AdProviderProxy {
    /** Show the ad and return the view. */
    fun show(): View?
    /** Close the ad */
    fun closeAd()
}
