/*
 * Defines the shared contract for an ad provider adapter: init reports its status and privacy
 * state through callbacks, load suspends and delivers results to a callback, and clean releases
 * it.
 */
package com.elvelin.inventory.api.adapter

import android.app.Activity
import android.content.Context
import com.elvelin.inventory.api.core.LegislationData
import com.elvelin.inventory.api.o7.legislation.AdapterPrivacy

interface AdProviderProxy {
    fun init(
        context: Context,
        data: LegislationData,
        onResolution: (InitStatus) -> Unit,
        onPrivacy: (AdapterPrivacy) -> Unit
    )

    suspend fun load(activity: Activity, callback: AdProviderProxyCallback)

    /** Clean up. */
    fun clean()

    /**
     * Unless overridden, an adapter reports no impression-level revenue and no disable reason.
     */
    val reportsImpressionLevelRevenue: Boolean get() = false
    fun getDisabled(): DisableReason? = null
}
