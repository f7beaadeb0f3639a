package com.elvelin.inventory.navidad.core.adapters

import com.elvelin.inventory.api.adapter.errors.AdRequestError

/** The result of [AdAdapter.loadNewAd]. */
interface AdAdapterLoadCallback {
    fun onAdLoaded(adAdapter: AdAdapter)
    fun onAdLoadFailed(adAdapter: AdAdapter, error: AdRequestError)
}

/** The result of [AdAdapter.prepareNewAd]. */
interface AdAdapterProcessorLoadCallback
