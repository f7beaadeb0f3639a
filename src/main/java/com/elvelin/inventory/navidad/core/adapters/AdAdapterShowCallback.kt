package com.elvelin.inventory.navidad.core.adapters

import android.app.Activity
import com.elvelin.inventory.api.errors.SiriusError

/** What a shown ad reports, on the main thread. */
interface AdAdapterShowCallback {
    fun adShown(adAdapter: AdAdapter)
    fun adDismissed(adAdapter: AdAdapter)
    fun adClicked(adAdapter: AdAdapter)
    fun adShowFailed(adAdapter: AdAdapter?, error: SiriusError)

    /** The impression's revenue is known: [AdAdapter.adInfo] carries it. */
    fun adRevenue(adAdapter: AdAdapter)

    /** The user earned the reward. */
    fun adRewarded(adAdapter: AdAdapter)
}

/** An adapter whose ad takes the whole screen. */
interface FullpageAdAdapter : AdAdapter {
    fun showNewAd(activity: Activity, adAdapterShowCallback: AdAdapterShowCallback)
}
