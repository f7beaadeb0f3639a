/*
 * Suspends a coroutine until the Google Mobile Ads SDK generates a query-info signal string for an
 * ad format, and returns that string, or null if generation fails. It builds an AdRequest that
 * carries the request agent and an AdMob network-extras bundle, optionally with banner dimensions,
 * and then bridges the QueryInfo.generate callback into the coroutine.
 */
package com.elvelin.inventory.navidad.adapters.admobhb

import android.content.Context
import android.os.Bundle
import com.elvelin.felis.base.logger.internal
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdFormat
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.query.QueryInfo
import com.google.android.gms.ads.query.QueryInfoGenerationCallback
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber

object AdMobHBBidderToken {
    suspend fun getQueryInfo(
        context: Context,
        adFormat: AdFormat,
        requestAgent: String?,
        adSize: AdSize? = null
    ): String? = suspendCancellableCoroutine { continuation ->

        val extras = Bundle()
        extras.putString("query_info_type", "requester_type_2")
        // Width and height go into the extras only when a size is passed; without a size, the
        // bundle carries only the type entry.
        if (adSize != null) {
            extras.putInt("adaptive_banner_w", adSize.width)
            extras.putInt("adaptive_banner_h", adSize.height)
        }

        Timber.internal("admobhb").d("AdmobHB setting request agent: $requestAgent")

        val adRequest = AdRequest.Builder()
            .setRequestAgent(requestAgent)
            .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            .build()

        QueryInfo.generate(
            context,
            adFormat,
            adRequest,
            object : QueryInfoGenerationCallback() {
                override fun onSuccess(queryInfo: QueryInfo) {
                    super.onSuccess(queryInfo)
                    // The isActive check skips resuming a continuation that was already cancelled
                    // or resumed, so a late SDK callback does nothing.
                    if (continuation.isActive) continuation.resume(queryInfo.query)
                    Timber.internal("admobhb").d("AdmobHB gdem_signals request success")
                }

                override fun onFailure(queryError: String) {
                    super.onFailure(queryError)
                    Timber.internal("admobhb").d("AdmobHB gdem_signals request failure: $queryError")
                    // Failure resolves to null instead of throwing, so the caller always gets a
                    // value; the error text is only logged.
                    if (continuation.isActive) continuation.resume(null)
                }
            }
        )
    }
}
