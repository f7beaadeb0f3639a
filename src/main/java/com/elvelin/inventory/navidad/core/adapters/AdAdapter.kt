/*
 * Defines what each ad adapter must supply: two load paths with different callback types, identity
 * and ad info, filters chosen by ad unit or request context, storage states that count as loaded
 * or invalid, and adjustment factors and score. Several members have defaults, so an adapter is
 * enabled, reports no impression-level revenue, has no callback parameters and skips
 * header-bidding privacy setup unless it overrides them.
 */
package com.elvelin.inventory.navidad.core.adapters

import android.app.Activity
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.adapters.filters.AdapterFilter
import com.elvelin.inventory.navidad.core.adapters.filters.context.AdapterFilterContext
import com.elvelin.inventory.navidad.core.selection.RequestContext
import com.elvelin.inventory.navidad.core.storage.AdUnitResultStates
import com.elvelin.sirius.api.AdInfo

interface AdAdapter {
    fun loadNewAd(adAdapterLoadCallback: AdAdapterLoadCallback, activity: Activity, requestContext: RequestContext)
    val adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher
    val adNetworkName: String
    val adProviderId: String
    var storageCount: Int
    val adapterLoadTimeoutMillis: Long
    val filterContext: AdapterFilterContext
    val creationContext: AdapterCreationContext
    /**
     * Nullable, so an unset factor is told apart from one set to zero.
     */
    var adjustmentFactor: Double?
    var tailMediationAdjustmentFactor: Double?
    var score: Double?
    val adInfo: AdInfo
    var eventMetadata: EventMetadata?
    val adapterParameters: Map<String, Any?>

    fun getActiveAdapterFilterByAdUnit(adUnit: AdUnits): AdapterFilter
    fun getActiveAdapterFilter(requestContext: RequestContext): AdapterFilter

    val storageLoadedStates: List<AdUnitResultStates>
    val storageLoadInvalidStates: List<AdUnitResultStates>

    /**
     * Null means the adapter is enabled; a non-null reason carries a message and a short filter
     * reason.
     */
    val disabled: DisableReason?
        get() = null

    val isOfflineAd: Boolean
    val reportsImpressionLevelRevenue: Boolean
        get() = false
    val callbackParameters: Map<String, String>
        get() = emptyMap()
    /**
     * Nullable and mutable; isPriorityAd reads it on each call, so changing it changes the
     * priority answer.
     */
    var requestContext: RequestContext?

    enum class DisableReason(
        val message: String,
        val filterReason: String
    ) {
        CHILD_DIRECTED(
            message = "Adapter is disabled because the user is identified as child-directed.",
            filterReason = "child-directed"
        )
    }

    fun cleanup()
    fun onAdTimeout(): Boolean
    fun prepareNewAd(adAdapterLoadCallback: AdAdapterProcessorLoadCallback, activity: Activity, requestContext: RequestContext)
    fun configureHeaderBiddingPrivacy(activity: Activity) { /* No-op by default */ }
    // Priority flag comes from the current request context; false when there is none
    fun isPriorityAd(): Boolean = requestContext?.isPriorityAd == true
}
