package com.elvelin.inventory.navidad.adapters.adx

import com.elvelin.inventory.navidad.adapters.GoogleUtils
import com.elvelin.inventory.navidad.adapters.adx.logger.logAdxLoaded
import com.elvelin.inventory.navidad.adapters.toAdInfoExtraParameters
import com.elvelin.inventory.navidad.core.adapters.BaseAdAdapter
import com.elvelin.inventory.navidad.core.selection.RequestContext
import com.google.android.gms.ads.ResponseInfo

/**
 * Logs the load event and records the response's attribution fields on the adapter's
 * [RequestContext].
 */
internal fun BaseAdAdapter.recordAdxLoad(
    adType: String,
    responseInfo: ResponseInfo?,
) {
    logAdxLoaded(adType, responseInfo, GoogleUtils.isGamHouseCampaign(responseInfo))
    recordAdxLoadResponse(requestContext, responseInfo)
}

/**
 * Writes response fields onto the provided [requestContext]. The tail-mediation partner is taken
 * from `ResponseInfo.loadedAdapterResponseInfo.adSourceName` (blank counts as none) and the
 * serialized extras map is keyed by "google_ad_manager".
 *
 * Null responseInfo resets fields; for null [requestContext], this function is a no-op.
 */
internal fun recordAdxLoadResponse(
    requestContext: RequestContext?,
    responseInfo: ResponseInfo?,
) {
    if (requestContext != null) {
        // A missing or blank ad source name is stored as null, never as an empty string.
        val partner = responseInfo?.loadedAdapterResponseInfo?.adSourceName?.takeIf { it.isNotBlank() }
        requestContext.tailMediationPartner = partner
        // A null responseInfo clears the extras to null instead of keeping the previous load's
        // map.
        requestContext.adInfoExtraParameters =
            responseInfo
                ?.toAdInfoExtraParameters()
                ?.let { mapOf("google_ad_manager" to it) }
        requestContext.isPriorityAd = GoogleUtils.isGamHouseCampaign(responseInfo)
    }
}
