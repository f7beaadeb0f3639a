/*
 * Places a header-bidding round before an adapter's own load. bidThenLoad decides whether to bid.
 * requestBid builds the request from the ad unit, floor price, privacy and test-mode settings,
 * sends it through RtbFetcher, and stores the answer on the RequestContext before load runs.
 * Lifecycle telemetry marks the request and its outcome: fill, no fill or failure. A caught fetch
 * error still lets the load go on.
 */
package com.elvelin.inventory.navidad.adapters.rtb

import android.app.Activity
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbContext
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbFetcher
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.BaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.dispatcher.adapterLifecycleEvent
import com.elvelin.inventory.navidad.core.common.RtbRuntimeConfig
import com.elvelin.inventory.navidad.core.selection.RequestContext
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The header-bidding step of a load. An [RtbDataConsumerAdapter] whose config names an exchange
 * first sets its privacy, then sends its signals in a bid request (OpenRTB); the answer goes on the
 * request, where the adapter finds the bid to render. Any other adapter loads at once.
 */
object RtbLoader {

    fun bidThenLoad(adapter: AdAdapter, activity: Activity, requestContext: RequestContext, load: () -> Unit) {
        val serverUrl = adapter.creationContext.rtb.serverUrl
        // All three conditions must hold. Otherwise load runs at once on the caller's thread, and
        // rtbContext is left as it was. Past this line, smart casts let requestBid take the
        // adapter as both types.
        if (adapter !is RtbDataConsumerAdapter || adapter !is BaseAdAdapter || serverUrl == null) return load()
        // With a bid, load runs later in the adapter's task scope, only after the answer has been
        // stored.
        adapter.taskExecutorService.scope.launch {
            // A null result (no bid, no content, or a caught error) is written too, replacing any
            // earlier context on this request.
            requestContext.rtbContext = requestBid(adapter, activity, requestContext, RtbFetcher(serverUrl))
            load()
        }
    }

    private suspend fun <A> requestBid(adapter: A, activity: Activity, requestContext: RequestContext, fetcher: RtbFetcher): RtbContext?
        where A : BaseAdAdapter, A : RtbDataConsumerAdapter {
        val appServices = adapter.appServices
        // Privacy is configured before any signal is gathered from the adapter.
        adapter.configureHeaderBiddingPrivacy(activity)
        val requestId = UUID.randomUUID().toString()
        // The request id is recorded per ad type before sending, so a newer request of the same
        // type replaces it.
        RtbRuntimeConfig.setLatestRequestId(adapter.adUnit.type, requestId)
        val imp = JSONObject()
            .put("id", "1")
            .put("tagid", adapter.adUnit.id)
            .put("instl", if (adapter.adUnit.type.isAnyOf(AdTypes.INTERSTITIAL, AdTypes.REWARDED)) 1 else 0)
            .put("api", JSONArray(adapter.getCreativeApis().frameworks))
            .put("ext", JSONObject(adapter.getRtbImpressionExtension(activity)))
        // A floor is sent only when the request context has one, always labelled USD.
        requestContext.blockFloorPrice?.let { imp.put("bidfloor", it).put("bidfloorcur", "USD") }
        val request = JSONObject()
            .put("id", requestId)
            .put("imp", JSONArray().put(imp))
            .put("app", JSONObject().put("bundle", activity.packageName))
            .put("regs", JSONObject().put("coppa", if (appServices.privacyService.isChildDirected() == true) 1 else 0))
            .put("test", if (appServices.developmentModeService.showTestAds) 1 else 0)
        appServices.lifecycleTelemetry.emit(adapterLifecycleEvent("adp-rtb-loader-requested", adapter))
        // Only IO and JSON errors are caught. Each one emits load-failed with its message and
        // yields null.
        val answer = try {
            fetcher.fetchBid(request)
        } catch (e: IOException) {
            return failed(adapter, e)
        } catch (e: JSONException) {
            return failed(adapter, e)
        }
        // A null answer (no content) and an answer without winning markup both count as no fill.
        // The answer is returned either way.
        val eventId = if (answer?.creative == null) "adp-rtb-loader-nofill" else "adp-rtb-loader-loaded"
        appServices.lifecycleTelemetry.emit(adapterLifecycleEvent(eventId, adapter))
        return answer
    }

    private fun failed(adapter: BaseAdAdapter, e: Exception): RtbContext? {
        adapter.appServices.lifecycleTelemetry.emit(adapterLifecycleEvent("adp-rtb-loader-load-failed", adapter, errorMessage = e.message))
        return null
    }
}
