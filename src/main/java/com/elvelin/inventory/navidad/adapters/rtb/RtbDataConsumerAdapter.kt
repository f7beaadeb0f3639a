package com.elvelin.inventory.navidad.adapters.rtb

import android.app.Activity

/** An adapter that gives the header-bidding request its signals and renders the winning bid. */
interface RtbDataConsumerAdapter {
    /** What the adapter adds to the bid request's impression; nothing unless it bids itself. */
    suspend fun getRtbImpressionExtension(activity: Activity): Map<String, Any?> = emptyMap()
}
