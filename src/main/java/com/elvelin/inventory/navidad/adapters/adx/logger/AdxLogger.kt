/*
 * Routes the Adx adapter's diagnostics through the tree that Timber.internal returns for the "adx"
 * tag, prefixing each message with "[Adx]" and a bracketed ad type or "Init". Init timing is a
 * pair of calls: startInitTiming returns a nanoTime mark, and elapsedInitMs later turns it into
 * whole milliseconds. logAdxInitCompleted then reports that figure together with the SDK version
 * and each adapter's status. Reads of MobileAds state are wrapped so that a failure logs
 * "unavailable" instead of throwing.
 */
package com.elvelin.inventory.navidad.adapters.adx.logger

import com.elvelin.felis.base.logger.internal
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.ResponseInfo
import timber.log.Timber

private const val LoggerAdapterTag = "adx"

/**
 * The getter runs on every access, so each log call below fetches the tree again through
 * Timber.internal.
 */
internal val Timber.Forest.internalAdapter: Timber.Tree
    get() = Timber.internal(LoggerAdapterTag)

internal fun logAdx(adType: String, message: String) {
    Timber.internalAdapter.d("[Adx][$adType] $message")
}

internal fun logAdxError(adType: String, message: String) {
    Timber.internalAdapter.e("[Adx][$adType] $message")
}

internal fun logAdxSdkInit(message: String) {
    Timber.internalAdapter.i("[Adx][Init] SDK_INIT: $message")
}

internal fun logAdxInit(message: String) {
    Timber.internalAdapter.d("[Adx][Init] $message")
}

internal fun logAdxInitError(message: String) {
    Timber.internalAdapter.e("[Adx][Init] $message")
}

internal fun startInitTiming(): Long = System.nanoTime()

/**
 * nanoTime marks only have meaning as differences. The integer division truncates, so 2,999,999 ns
 * elapsed reports 2 ms.
 */
internal fun elapsedInitMs(startedAt: Long): Long =
    ((System.nanoTime() - startedAt) / 1_000_000L)

internal fun logAdxInitCompleted(source: String, success: Boolean, elapsedMs: Long) {
    Timber.internalAdapter.d(
        "[Adx][Init] initializeSdk done: source=$source, success=$success, elapsed=${elapsedMs}ms, gmaVersion=${gmaVersion()}, adapters=[${gmaAdapterStatuses()}]"
    )
}

/**
 * runCatching turns any exception thrown while reading the SDK version into the text
 * "unavailable".
 */
private fun gmaVersion(): String = runCatching {
    MobileAds.getVersion().run { "$majorVersion.$minorVersion.$microVersion" }
}.getOrDefault("unavailable")

/**
 * A null initialization status or a null adapter map yields "none". The default ", " separator
 * gives output such as "a=READY(12ms, ok), b=NOT_READY(0ms, x)".
 */
private fun gmaAdapterStatuses(): String = runCatching {
    MobileAds.getInitializationStatus()?.adapterStatusMap?.entries?.joinToString { (name, status) ->
        "$name=${status.initializationState}(${status.latency}ms, ${status.description})"
    } ?: "none"
}.getOrDefault("unavailable")

internal fun logAdxLoaded(adType: String, responseInfo: ResponseInfo?, isPriorityAd: Boolean) {
    // Flattens the response extras into "key=value" pairs, falling back to "none" when the
    // responseInfo, its extras or its key set is null.
    val responseExtrasLabel = responseInfo?.responseExtras?.let { bundle ->
        bundle.keySet()?.joinToString { key -> "$key=${bundle.get(key)}" }
    } ?: "none"

    Timber.internalAdapter.d(
        "[Adx][$adType] onAdLoaded: adSource=${responseInfo?.loadedAdapterResponseInfo?.adSourceName}, responseId=${responseInfo?.responseId}, houseCampaign=$isPriorityAd, responseExtras=[$responseExtrasLabel]"
    )
    // A second entry dumps the whole ResponseInfo through its toString, after a newline.
    Timber.internalAdapter.d(
        "[Adx][$adType] onAdLoaded responseInfo:\n${responseInfo ?: "none"}"
    )
}

internal fun logAdxLoadFailed(adType: String, adError: LoadAdError) {
    Timber.internalAdapter.d(
        "[Adx][$adType] onAdFailedToLoad: code=${adError.code}, domain=${adError.domain}, message=${adError.message}"
    )
}

/**
 * valueMicros counts millionths of the currency unit, so 1500 means 0.0015.
 */
internal fun logAdxPaidEvent(adType: String, event: AdValue, responseInfo: ResponseInfo?) {
    Timber.internalAdapter.d(
        "[Adx][$adType] onPaidEvent: valueMicros=${event.valueMicros}, currency=${event.currencyCode}, precision=${event.precisionType}, adSource=${responseInfo?.loadedAdapterResponseInfo?.adSourceName}"
    )
}
