package com.elvelin.inventory.navidad.adapters.rtb

import android.app.Activity
import com.elvelin.inventory.api.core.CreativeApi

/** An adapter that gives the header-bidding request its signals and renders the winning bid. */
interface RtbDataConsumerAdapter {
    /** What the adapter adds to the bid request's impression, keyed by network; nothing unless it bids itself. */
    suspend fun getRtbImpressionExtension(activity: Activity): Map<String, Any?> = emptyMap()

    /** What the adapter renders from a bid: the network's own markup, no creative framework. */
    fun getCreativeApis(): CreativeApi = CreativeApi(emptyList())
}
