package com.elvelin.inventory.navidad.o7.config

import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.YieldOptimizerConfig
import com.elvelin.inventory.navidad.o7.be.AdAdapterFactoryImpls
import com.squareup.moshi.Json

/** The ad part of the config document. */
object NavidAdConfig {

    /** One ad unit: its id, format, the networks that fill it and how its yield is optimized. */
    data class AdUnitConfig(
        @Json(name = "id") val id: String,
        @Json(name = "f") val format: AdTypes,
        /** One ad call per entry. */
        @Json(name = "aAs") val adapters: List<AdAdapterConfig> = emptyList(),
        @Json(name = "yO") val yieldOptimizer: YieldOptimizerConfig = YieldOptimizerConfig(),
    )

    /** A network entry: which factory makes its adapter, and what the adapter is given. */
    data class AdAdapterConfig(
        @Json(name = "sI") val sdkId: String,
        @Json(name = "fI") val factoryImplementation: AdAdapterFactoryImpls = AdAdapterFactoryImpls.DEFAULT,
        @Json(name = "p") val placements: Map<String, String> = emptyMap(),
        @Json(name = "pl") val payload: Map<String, Any?> = emptyMap(),
        @Json(name = "iba") val isIba: Boolean = false,
        @Json(name = "aF") val adjustmentFactor: Double? = null,
        /** The bid exchange header-bidding adapters ask (OpenRTB over HTTP); none for no bids. */
        @Json(name = "rU") val rtbServerUrl: String? = null,
    )
}
