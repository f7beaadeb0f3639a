package com.elvelin.inventory.navidad.core.display

import android.os.SystemClock
import com.elvelin.inventory.api.AdCallbackParams
import com.elvelin.inventory.api.O7AdsShowCallback
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.api.errors.ShowCode
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.LifecycleEventIds
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapterShowCallback
import com.elvelin.inventory.navidad.core.adapters.dispatcher.adapterLifecycleEvent
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.storage.AdUnitResult
import com.elvelin.inventory.navidad.core.storage.AdUnitResultStates

/**
 * The base of the display controllers: takes the unit's ads from its storage in [adDisplayRegistry],
 * shows them and passes what the adapter reports, on the main thread, to the caller's
 * [o7AdsShowCallback] and to the [adShowLifecycleListener].
 */
abstract class AdDisplayController(
    protected val adDisplayRegistry: AdDisplayRegistry,
    protected val adUnitResultProcessor: AdUnitResultProcessor,
    protected val taskExecutorService: TaskExecutorService,
    protected val appServices: AppServices,
) : AdAdapterShowCallback {

    abstract val adUnit: AdUnits

    /** The caller of the current show. */
    @Volatile
    var o7AdsShowCallback: O7AdsShowCallback? = null

    @Volatile
    private var showLifecycleListener: AdShowLifecycleListener? = null

    val adShowLifecycleListener: AdShowLifecycleListener? get() = showLifecycleListener

    fun setAdShowLifecycleListener(listener: AdShowLifecycleListener) {
        showLifecycleListener = listener
    }

    /** For a show, the best ad ready; else the ad shown last (see [com.elvelin.inventory.navidad.core.storage.AdStorageControllerImpl]). */
    protected fun retrieveAdUnitResult(isShow: Boolean): AdUnitResult? =
        adDisplayRegistry.storageOf(adUnit)?.retrieveAdUnitResult(isShow)

    protected fun retrieveAdUnitResult(state: AdUnitResultStates): AdUnitResult? =
        adDisplayRegistry.storageOf(adUnit)?.getStorage()?.firstOrNull { it?.state == state }

    /** Tells the caller there was no ad to show. */
    protected fun fireAdNotReady() {
        o7AdsShowCallback?.onAdShowFailed(null, SiriusError(ShowCode.NOT_READY), AdCallbackParams.from(null))
    }

    /**
     * Takes [adUnitResult] for this show and runs [showFn]; when that throws, the result goes to
     * [onInvokeFail] and the show fails.
     */
    protected fun invokeShow(adUnitResult: AdUnitResult, showFn: () -> Unit, onInvokeFail: AdUnitResultStates) {
        adUnitResult.consume()
        adUnitResult.state = AdUnitResultStates.DISPLAYED
        adUnitResult.adAdapter.requestContext?.adShowResolvedTimestamp = SystemClock.elapsedRealtime()
        try {
            showFn()
        } catch (e: RuntimeException) {
            adUnitResult.state = onInvokeFail
            adUnitResultProcessor.onUpdateAdUnitResult(adUnit, adUnitResult)
            taskExecutorService.executeTaskOnMainThread {
                adShowFailed(adUnitResult.adAdapter, SiriusError(throwable = e, showCode = ShowCode.SHOW_FAILED))
            }
        }
    }

    /** Tells the telemetry that a show took [adUnitResult]'s ad from the storage. */
    protected fun sendAdRetrievedEvent(adUnitResult: AdUnitResult) =
        appServices.lifecycleTelemetry.emit(adapterLifecycleEvent(LifecycleEventIds.INT_AD_RETRIEVED, adUnitResult.adAdapter))

    protected fun onAdWillShow(adAdapter: AdAdapter) {
        val callback = o7AdsShowCallback
        taskExecutorService.executeTaskOnMainThread { callback?.onAdWillShow(adAdapter.adInfo) }
    }

    override fun adShown(adAdapter: AdAdapter) {
        o7AdsShowCallback?.onAdShown(adAdapter.adInfo, AdCallbackParams.from(adAdapter))
    }

    override fun adClicked(adAdapter: AdAdapter) {
        o7AdsShowCallback?.onAdClicked(adAdapter.adInfo, AdCallbackParams.from(adAdapter))
    }

    override fun adDismissed(adAdapter: AdAdapter) {
        adDisplayRegistry.storageOf(adUnit)?.dismiss(adAdapter)
        o7AdsShowCallback?.onAdDismissed(adAdapter.adInfo, AdCallbackParams.from(adAdapter))
        adShowLifecycleListener?.onAdClosed(adAdapter.adProviderId)
    }

    override fun adShowFailed(adAdapter: AdAdapter?, error: SiriusError) {
        o7AdsShowCallback?.onAdShowFailed(adAdapter?.adInfo, error, AdCallbackParams.from(adAdapter))
    }

    override fun adRevenue(adAdapter: AdAdapter) {
        val adInfo = adAdapter.adInfo
        o7AdsShowCallback?.onAdRevenue(adInfo, AdCallbackParams.from(adAdapter))
        adInfo.adImpressionValue?.let { value ->
            value.value.toString().toBigDecimalOrNull()?.let { adShowLifecycleListener?.onAdRevenue(adAdapter.adProviderId, it) }
        }
    }

    override fun adRewarded(adAdapter: AdAdapter) {
        o7AdsShowCallback?.onAdRewarded(adAdapter.adInfo, AdCallbackParams.from(adAdapter))
    }
}
