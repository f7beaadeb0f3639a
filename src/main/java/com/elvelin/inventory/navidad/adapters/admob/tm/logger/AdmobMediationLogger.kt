/*
 * Debug-logging helpers for AdMob mediation that send every message through a Timber tree with the
 * "admob-med" tag, prefixed with "[AdmobMediation][adType]" so each ad format's output can be
 * filtered. Callers pass in data they already hold, such as the ResponseInfo, AdValue and
 * mediation group, and each function formats one kind of event. The functions keep no state and
 * can be called in any order.
 */
package com.elvelin.inventory.navidad.adapters.admob.tm.logger

import com.elvelin.felis.base.logger.internal
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.ResponseInfo
import timber.log.Timber

private const val LoggerAdapterTag = "admob-med"

val Timber.Forest.internalAdapter: Timber.Tree
    get() = Timber.internal(LoggerAdapterTag)

fun logAdmobResponseInfo(
    adType: String,
    responseInfo: ResponseInfo?
) {
    // A null responseInfo becomes the text "null" here, so it still logs as one numbered line.
    val lines = responseInfo.toString().lines()
    val lineCount = lines.size
    val prefixLength = lineCount.toString().length
    Timber.internal(LoggerAdapterTag).d("[AdmobMediation][$adType] GADResponseInfo:")
    lines.forEachIndexed { index, line ->
        val number = (index + 1).toString().padStart(prefixLength, '0')
        Timber.internalAdapter.d("[AdmobMediation][$adType] [$number] $line")
    }
}

fun logAdmobCallback(adType: String, message: String) {
    Timber.internalAdapter.d("[AdmobMediation][$adType] $message")
}

fun logAdmobPaidEvent(
    adType: String,
    event: AdValue,
    responseInfo: ResponseInfo?,
    mediationGroupId: String? = null
) {
    Timber.internalAdapter.d(
        "[AdmobMediation][$adType] onPaidEvent: valueMicros=${event.valueMicros}, " +
            "currency=${event.currencyCode}, precision=${event.precisionType}, " +
            "revenuePartner=${responseInfo?.loadedAdapterResponseInfo?.adSourceName}" +
            if (mediationGroupId != null) ", mediationGroup=$mediationGroupId" else ""
    )
}

fun logAdmobProFill(
    adType: String,
    mediationGroupId: String?,
    mediationGroupPrice: Double?,
    responseInfo: ResponseInfo?,
) {
    // With no targeted mediation group there is nothing to report, so nothing is logged.
    if (mediationGroupId == null) return

    val responseExtras = responseInfo?.responseExtras
    // This builds "key=value" pairs joined by commas. It falls back to "none" when responseInfo or
    // its extras are null. An empty extras bundle gives empty brackets.
    val extras = responseExtras
        ?.keySet()?.joinToString { key -> "$key=${responseExtras.get(key)}" } ?: "none"

    Timber.internalAdapter.d(
        "[AdmobMediation][$adType] AdMob Pro fill: " +
            "targetedGroup=$mediationGroupId@$mediationGroupPrice, " +
            "adSource=${responseInfo?.loadedAdapterResponseInfo?.adSourceName}, " +
            "responseId=${responseInfo?.responseId}, responseExtras=[$extras]"
    )
}
