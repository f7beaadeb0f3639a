/*
 * Connects an adapter's events to telemetry and to its listeners. The adapter's loadNewAd and
 * showNewAd set loadCallback and showCallback. Each event emits a lifecycle event built from the
 * adapter's adInfo, then forwards to whichever callback is set at that moment. Load results are
 * forwarded on the calling thread. Show events are posted to the main thread, and revenue waits on
 * dispatchAdRevenueWhenReady.
 */
package com.elvelin.inventory.navidad.core.adapters.dispatcher

import android.os.SystemClock
import com.elvelin.inventory.api.adapter.errors.AdAdapterLoadErrors
import com.elvelin.inventory.api.adapter.errors.AdAdapterShowErrors
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.api.adapter.errors.AdShowError
import com.elvelin.inventory.api.errors.ShowCode
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.LifecycleAdInfoPayload
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.LifecycleEvent
import com.elvelin.inventory.navidad.a11.telemetry.payload.LifecycleEventDataPayload
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapterLoadCallback
import com.elvelin.inventory.navidad.core.adapters.AdAdapterShowCallback
import com.elvelin.inventory.navidad.core.adapters.BaseAdAdapter
import com.elvelin.inventory.navidad.core.events.types.dispatchAdRevenueWhenReady
import com.elvelin.inventory.navidad.core.selection.RequestContext
import com.elvelin.sirius.api.AdInfo

/** Routes an adapter's events to their listeners: the load's [loadCallback], the show's [showCallback]. */
interface AdAdapterCallbackDispatcher {
    /**
     * BaseAdAdapter.onAdTimeout sets this to null, so a load answer arriving after the timeout
     * reaches no one.
     */
    var loadCallback: AdAdapterLoadCallback?
    var showCallback: AdAdapterShowCallback?

    fun adLoaded(adapter: BaseAdAdapter)
    fun adLoadFailed(adapter: BaseAdAdapter, error: AdRequestError)
    fun adShown(adapter: BaseAdAdapter)
    fun adShownCallback(adapter: BaseAdAdapter)
    fun adShowFailed(adapter: BaseAdAdapter, error: AdShowError)
    fun adClicked(adapter: BaseAdAdapter)
    fun adDismissed(adapter: BaseAdAdapter, userEngaged: Boolean)
    fun adCompleted(adapter: BaseAdAdapter)
    fun adRevenue(adapter: BaseAdAdapter)
}

/**
 * Emits the adapter events to the lifecycle telemetry, answers the load at once and posts the show
 * events to the main thread in the order they came.
 */
class BaseAdAdapterCallbackDispatcher(private val appServices: AppServices) : AdAdapterCallbackDispatcher {
    /**
     * Volatile, so a callback set on one thread is seen by events fired on another.
     */
    @Volatile override var loadCallback: AdAdapterLoadCallback? = null
    @Volatile override var showCallback: AdAdapterShowCallback? = null

    override fun adLoaded(adapter: BaseAdAdapter) {
        emit("adp-ad-loaded", adapter)
        loadCallback?.onAdLoaded(adapter)
    }

    override fun adLoadFailed(adapter: BaseAdAdapter, error: AdRequestError) {
        // No-fill gets its own event id. For example, a NO_FILL error emits adp-ad-load-nofill
        // with failReason "NO_FILL", while any other code emits adp-ad-load-failed.
        val eventId = if (error.errorCode == AdAdapterLoadErrors.NO_FILL) "adp-ad-load-nofill" else "adp-ad-load-failed"
        emit(adapterLifecycleEvent(eventId, adapter, failReason = error.errorCode.name, errorMessage = error.errorMessage))
        loadCallback?.onAdLoadFailed(adapter, error)
    }

    override fun adShown(adapter: BaseAdAdapter) {
        emit("adp-ad-show", adapter)
        // Telemetry is emitted at once, but the callback runs later on the main thread.
        onMain { adShown(adapter) }
    }

    override fun adShownCallback(adapter: BaseAdAdapter) = emit("adp-ad-shown-callback", adapter)

    override fun adShowFailed(adapter: BaseAdAdapter, error: AdShowError) {
        emit(adapterLifecycleEvent("adp-ad-show-failed", adapter, failReason = error.errorCode.getReason(), errorMessage = error.errorMessage))
        onMain { adShowFailed(adapter, error.toSiriusError()) }
    }

    override fun adClicked(adapter: BaseAdAdapter) {
        emit("adp-ad-clicked", adapter)
        onMain { adClicked(adapter) }
    }

    override fun adDismissed(adapter: BaseAdAdapter, userEngaged: Boolean) {
        // The end time is stamped before the close event and callback. Without a request context
        // nothing is stamped.
        adapter.requestContext?.adEndedTimestamp = SystemClock.elapsedRealtime()
        emit("adp-ad-closed", adapter)
        onMain { adDismissed(adapter) }
    }

    override fun adCompleted(adapter: BaseAdAdapter) {
        emit("adp-reward-earned", adapter)
        onMain { adRewarded(adapter) }
    }

    /**
     * Unlike the other show events, this one is not posted here. dispatchAdRevenueWhenReady
     * decides when the lambda runs, and showCallback is read only then.
     */
    override fun adRevenue(adapter: BaseAdAdapter) =
        dispatchAdRevenueWhenReady(appServices, adapter) { showCallback?.adRevenue(adapter) }

    private fun emit(eventId: String, adapter: BaseAdAdapter) = emit(adapterLifecycleEvent(eventId, adapter))

    private fun emit(event: LifecycleEvent) = appServices.lifecycleTelemetry.emit(event)

    /**
     * showCallback is read when the task runs, not when it is posted, so replacing or clearing it
     * in between redirects or drops the event.
     */
    private fun onMain(event: AdAdapterShowCallback.() -> Unit) =
        appServices.taskExecutorService.executeTaskOnMainThread { showCallback?.event() }

    /**
     * AD_NOT_READY maps to NOT_READY, AD_EXPIRED to AD_EXPIRED, and both AD_INCOMPLETE and OTHER
     * to SHOW_FAILED. toShowError then reports SHOW_FAILED as INTERNAL_ERROR. The when has no
     * else, so a new AdAdapterShowErrors value fails to compile until it is mapped.
     */
    private fun AdShowError.toSiriusError() = SiriusError(
        context = mapOf("message" to errorMessage),
        showCode = when (errorCode) {
            AdAdapterShowErrors.AD_NOT_READY -> ShowCode.NOT_READY
            AdAdapterShowErrors.AD_EXPIRED -> ShowCode.AD_EXPIRED
            AdAdapterShowErrors.AD_INCOMPLETE, AdAdapterShowErrors.OTHER -> ShowCode.SHOW_FAILED
        },
    )
}

/**
 * An adapter's lifecycle event. [includeRevenue] attaches the ad info with what the impression
 * earned; [timeFromShowResolvedToFullscreenEnded] is how long the ad was on screen.
 */
fun adapterLifecycleEvent(
    eventId: String,
    adAdapter: AdAdapter,
    timeFromShowResolvedToFullscreenEnded: Long? = null,
    failReason: String? = null,
    errorMessage: String? = null,
    includeRevenue: Boolean = false,
    isImmersiveAd: Boolean = false,
): LifecycleEvent {
    // Read once, so every field comes from one AdInfo, which BaseAdAdapter rebuilds on each read.
    // Without a request context, adCallId is an empty string.
    val adInfo = adAdapter.adInfo
    return LifecycleEvent(
        eventId = eventId,
        adUnit = adAdapter.creationContext.common.adUnit.id,
        adapterType = adInfo.sdkAdapter,
        adCallId = adInfo.adCallId,
        failReason = failReason,
        adInfoData = if (includeRevenue) adInfo.toLifecycleAdInfoPayload() else null,
        eventData = errorMessage?.let { LifecycleEventDataPayload(errorMessage = it) },
        durationMillis = timeFromShowResolvedToFullscreenEnded,
        isImmersiveAd = isImmersiveAd,
    )
}

/** The ad info as the lifecycle events carry it; null without one. */
fun AdInfo?.toLifecycleAdInfoPayload(): LifecycleAdInfoPayload? = this?.let {
    // The BigDecimal price becomes a Double, so digits beyond double precision are lost. A missing
    // impression value leaves revenue, currency and method null.
    LifecycleAdInfoPayload(
        network = it.adNetworkName,
        placement = it.sdkPlacementId,
        revenue = it.adImpressionValue?.value?.toDouble(),
        currency = it.adImpressionValue?.currency,
        valuationMethod = it.adImpressionValue?.valuationMethod?.name,
    )
}

/** The time the ad's display events are measured from: when it was stored, ready to show. */
fun RequestContext.storedBaseline(): Long = adStoredTimestamp
