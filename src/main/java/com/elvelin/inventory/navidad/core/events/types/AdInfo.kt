/*
 * Forwards an adapter's ad revenue as an AdInfo event, waiting for an impression-level revenue
 * report when the adapter provides one. dispatchAdRevenueWhenReady either dispatches at once or
 * defers through the request context, and dispatchAdRevenue emits revenue telemetry and posts the
 * event on the main thread, dropping it when no impression value is set.
 */
package com.elvelin.inventory.navidad.core.events.types

import com.elvelin.felis.base.logger.`internal`
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.core.adapters.BaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.dispatcher.adapterLifecycleEvent
import com.elvelin.sirius.api.AdInfo

import timber.log.Timber

val modularAdTypes: List<AdTypes> = listOf(
    AdTypes.BANNER,
    AdTypes.MREC,
    AdTypes.NATIVE)

fun dispatchAdRevenueWhenReady(
    appServices: AppServices,
    adAdapter: BaseAdAdapter,
    postAdInfoEvent: (AdInfo) -> Unit
) {
    // Short-circuit if there's no RequestContext to wait on the revenue report from
    val requestContext = adAdapter.requestContext
    if (requestContext == null) {
        logger().w("AdInfo - dispatchAdRevenueWhenReady() - RequestContext is missing!")
        dispatchAdRevenue(appServices, adAdapter, postAdInfoEvent)
        return
    }

    // Short-circuit if adapter does not deliver an impression level revenue report
    if (!adAdapter.reportsImpressionLevelRevenue) {
        dispatchAdRevenue(appServices, adAdapter, postAdInfoEvent)
        return
    }

    // Await requisite ILRD revenue report
    logger().d("AdInfo - dispatchAdRevenueWhenReady() - awaiting the impression level revenue of ${requestContext.adUnit}:${adAdapter.adProviderId}")
    // The dispatch runs only when the request context delivers the report; until then no telemetry
    // or event is produced.
    requestContext.awaitRevenueReport {
        dispatchAdRevenue(appServices, adAdapter, postAdInfoEvent)
    }
}

private fun dispatchAdRevenue(
    appServices: AppServices,
    adAdapter: BaseAdAdapter,
    postAdInfoEvent: (AdInfo) -> Unit
) {

    val adInfo = adAdapter.adInfo

    // Without an impression value neither the revenue telemetry nor the event is produced; only an
    // error is logged.
    if (adInfo.adImpressionValue == null) {
        logger().e("No revenue data, skipping ad revenue event!")
        return
    }

    // TEL BEGIN
    appServices.lifecycleTelemetry.emit(
        adapterLifecycleEvent(
            "adp-ad-revenue",
            adAdapter,
            includeRevenue = true
        )
    )
    // TEL END

    appServices.taskExecutorService.executeTaskOnMainThread {
        // postAdInfoEvent runs on the main thread, whichever thread delivered the revenue report.
        postAdInfoEvent(adInfo)
    }
}

private fun logger() = Timber.internal("ad-info")
