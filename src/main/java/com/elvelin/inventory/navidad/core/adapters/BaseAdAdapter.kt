package com.elvelin.inventory.navidad.core.adapters

import android.app.Activity
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.api.adapter.errors.AdShowError
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.adapters.filters.AdapterFilter
import com.elvelin.inventory.navidad.core.adapters.filters.context.AdapterFilterContext
import com.elvelin.inventory.navidad.core.adapters.filters.context.adapterFilterContext
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.events.types.AdInfoEventData
import com.elvelin.inventory.navidad.core.selection.RequestContext
import com.elvelin.inventory.navidad.core.storage.AdUnitResultStates
import com.elvelin.sirius.api.AdImpressionValue
import com.elvelin.sirius.api.AdInfo
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * The base of the network adapters: one adapter loads one ad for one ad call. A subclass loads in
 * [loadAd] and reports through the invoke* functions, which its [adAdapterCallbackDispatcher] hands
 * to the loader and to the display.
 */
abstract class BaseAdAdapter(
    override val creationContext: AdapterCreationContext,
    val appServices: AppServices,
    final override val adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
) : AdAdapter {

    val taskExecutorService: TaskExecutorService get() = appServices.taskExecutorService
    val adUnit: AdUnits get() = creationContext.common.adUnit

    /** How many loads this adapter was given. */
    val numOfFetchCalls = AtomicInteger()

    final override val adNetworkName: String = creationContext.common.adNetworkName
    final override val adProviderId: String = "$adNetworkName-${nextId.incrementAndGet()}"
    override var storageCount: Int = 0
    override val adapterLoadTimeoutMillis: Long = DEFAULT_LOAD_TIMEOUT_MILLIS
    override var adjustmentFactor: Double? = null
    override var tailMediationAdjustmentFactor: Double? = null
    override var score: Double? = null
    override var eventMetadata: EventMetadata? = null
    override var requestContext: RequestContext? = null
    override val isOfflineAd: Boolean = false

    /** The adapter's network mediates other networks itself. */
    var maxAdapter: Boolean = false
    override val storageLoadedStates: List<AdUnitResultStates> = listOf(AdUnitResultStates.READY)
    override val storageLoadInvalidStates: List<AdUnitResultStates> =
        listOf(AdUnitResultStates.EXPIRED, AdUnitResultStates.COMPLETED)

    override val adapterParameters: Map<String, Any?> get() = creationContext.common.payload

    override val filterContext: AdapterFilterContext
        get() = adapterFilterContext {
            loadCount = numOfFetchCalls.get()
            ibaAdapter = creationContext.common.isIba
            providerNetworkName = adNetworkName
            adUnitId = adUnit.id
            storageCount = this@BaseAdAdapter.storageCount
        }

    /**
     * The ad as the app sees it: the network that filled it (the mediated partner when known), its
     * placement and, once the impression's revenue report came, what it earned.
     */
    override val adInfo: AdInfo
        get() {
            val context = requestContext
            return AdInfo(
                adCallId = context?.adCallId ?: "",
                sdkAdapter = adNetworkName,
                adNetworkName = context?.tailMediationPartner ?: adNetworkName,
                sdkPlacementId = creationContext.common.placements["placement"],
                adImpressionValue = context?.extraParams?.toImpressionValue(),
                extraParameters = context?.adInfoExtraParameters,
            )
        }

    override fun getActiveAdapterFilterByAdUnit(adUnit: AdUnits): AdapterFilter = NoFilter

    override fun getActiveAdapterFilter(requestContext: RequestContext): AdapterFilter = NoFilter

    override fun loadNewAd(adAdapterLoadCallback: AdAdapterLoadCallback, activity: Activity, requestContext: RequestContext) {
        this.requestContext = requestContext
        adAdapterCallbackDispatcher.loadCallback = adAdapterLoadCallback
        numOfFetchCalls.incrementAndGet()
        loadAd(activity)
    }

    override fun prepareNewAd(adAdapterLoadCallback: AdAdapterProcessorLoadCallback, activity: Activity, requestContext: RequestContext) {
        this.requestContext = requestContext
    }

    /** The loader gave up: a late answer goes nowhere, and the ad is dropped. */
    override fun onAdTimeout(): Boolean {
        adAdapterCallbackDispatcher.loadCallback = null
        cleanupAdapter()
        return true
    }

    override fun cleanup() = cleanupAdapter()

    abstract fun loadAd(activity: Activity)

    abstract fun cleanupAdapter()

    fun invokeAdLoaded() = adAdapterCallbackDispatcher.adLoaded(this)

    fun invokeAdLoadFailed(error: AdRequestError) = adAdapterCallbackDispatcher.adLoadFailed(this, error)

    /** The ad is being shown. */
    fun invokeAdShown() = adAdapterCallbackDispatcher.adShown(this)

    /** The network counted the impression. */
    open fun invokeAdShownCallback() = adAdapterCallbackDispatcher.adShownCallback(this)

    fun invokeAdShowFailed(error: AdShowError) = adAdapterCallbackDispatcher.adShowFailed(this, error)

    fun invokeAdClicked() = adAdapterCallbackDispatcher.adClicked(this)

    fun invokeAdDismissed(userEngaged: Boolean) = adAdapterCallbackDispatcher.adDismissed(this, userEngaged)

    /** The user earned the reward. */
    fun invokeAdCompleted() = adAdapterCallbackDispatcher.adCompleted(this)

    /** Reports the revenue once the impression's revenue report is there. */
    fun invokeAdRevenue() = adAdapterCallbackDispatcher.adRevenue(this)

    private object NoFilter : AdapterFilter

    private companion object {
        const val DEFAULT_LOAD_TIMEOUT_MILLIS = 30_000L
        val nextId = AtomicLong()

        /** The revenue report's price, currency and precision (see GoogleUtils.mapImpressionToEventData). */
        fun Map<String, Any?>.toImpressionValue(): AdImpressionValue? {
            val price = get("price")?.toString()?.toBigDecimalOrNull() ?: return null
            val precision = AdInfoEventData.PricePrecision.entries.firstOrNull { it.o7name == get("pricePrecision") }
            return AdImpressionValue(
                value = price,
                currency = get("priceCurrency")?.toString(),
                valuationMethod = AdImpressionValue.ValuationMethod.valueOf((precision ?: AdInfoEventData.PricePrecision.UNKNOWN).name),
            )
        }
    }
}
