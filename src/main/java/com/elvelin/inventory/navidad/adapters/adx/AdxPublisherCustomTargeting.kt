package com.elvelin.inventory.navidad.adapters.adx

import com.elvelin.inventory.navidad.adapters.adx.logger.internalAdapter
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import timber.log.Timber

/** Google Ad Manager publisher custom targeting namespace. */
const val GAM_NAMESPACE = "google_ad_manager"

/**
 * Reads publisher targeting from [customParameters] under the
 * `google_ad_manager` namespace and applies each key/value pair to the
 * [adRequestBuilder]. A non-map namespace entry is ignored, and pairs with
 * a null key or value are skipped.
 */
internal fun applyPublisherCustomTargeting(
    adRequestBuilder: AdManagerAdRequest.Builder,
    customParameters: Map<String, Any?>?,
) {
    // A null or empty parameter map adds no targeting.
    val targeting = customParameters?.takeIf { it.isNotEmpty() } ?: return
    val admParams = targeting[GAM_NAMESPACE] as? Map<*, *> ?: return

    for ((rawKey, rawValue) in admParams) {
        // Keys and values are converted with toString. For example, an entry with key "tier" and
        // value 5 becomes targeting tier="5".
        val key = rawKey?.toString() ?: continue
        val value = rawValue?.toString() ?: continue
        Timber.internalAdapter.d("[Adx] publisher custom targeting $key=$value")
        adRequestBuilder.addCustomTargeting(key, value)
    }
}
