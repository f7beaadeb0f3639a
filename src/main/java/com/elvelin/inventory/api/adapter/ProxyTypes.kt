package com.elvelin.inventory.api.adapter

import android.view.View
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.api.adapter.errors.AdShowError

/** What an [AdProviderProxy] reports of its ad. */
interface AdProviderProxyCallback {
    fun adLoaded()
    fun adLoadFailed(error: AdRequestError)
    fun adShown()
    fun adShowFailed(error: AdShowError)
    fun adImpression()
    fun adClicked()
    fun adClosed()
    fun adRewarded()

    /** The impression's revenue report. */
    fun saveAdditionalParams(params: Map<String, String>)
}

/** How a proxy's init ended. */
sealed class InitStatus {
    data object Initialized : InitStatus()
}

/** Why a proxy is disabled. */
enum class DisableReason { CHILD_DIRECTED }

/** The host's views a native ad is drawn into. */
class NativeAdPlaceholderViews(
    val iconView: View,
    val mediaView: View,
    val titleView: View,
    val ctaView: View,
    val descriptionView: View,
)
