package com.elvelin.inventory.api.adapter

import com.elvelin.inventory.api.core.AdTypes

/** Makes the [AdProviderProxy] of one network ([sdkId], [implementationId]) for one [adType]. */
interface AdProviderProxyFactory {
    val isStaticIntegration: Boolean
    val implementationId: String
    val sdkId: String
    val adType: AdTypes

    fun create(placements: Map<String, String>, payload: Map<String, Any?>, isIba: Boolean, serverUrl: String?): AdProviderProxy
}
