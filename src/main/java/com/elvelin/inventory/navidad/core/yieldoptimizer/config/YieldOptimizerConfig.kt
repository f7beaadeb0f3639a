package com.elvelin.inventory.navidad.core.yieldoptimizer.config

import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.ExternalLossConfig
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.FloorLossConfig
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.NoFillConfig
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.PriceDiscoveryUpdateOn
import com.squareup.moshi.Json
import java.math.BigDecimal

/**
 * How an ad unit's ads are priced and cached. The price discovery takes the first of the hybrid
 * configs given; the rest mirrors the cacher configuration, with times in milliseconds.
 */
data class YieldOptimizerConfig(
    @Json(name = "hD") val hybridDynamic: HybridDynamicConfig? = null,
    @Json(name = "fH") val fixedHybrid: FixedHybridConfig? = null,
    @Json(name = "uH") val universalHybrid: UniversalHybridConfig? = null,
    @Json(name = "aMP") val adMobPro: AdMobProConfig? = null,
    @Json(name = "lT") val loadTimeoutMillis: Long = 30_000,
    @Json(name = "mA") val maxAgeMillis: Long = 3_600_000,
    @Json(name = "mCAC") val maxConcurrentAdCalls: Int = 1,
    @Json(name = "aCC") val adCacheCapacity: Int = 1,
    @Json(name = "tG") val timeoutGraceMillis: Long = 0,
    @Json(name = "tGS") val timeoutGraceSigma: Double? = null,
    @Json(name = "tGEF") val timeoutGraceEmaFactor: Double? = null,
    @Json(name = "tGEA") val timeoutGraceEmaAlpha: Double = 0.3,
    @Json(name = "tGEM") val timeoutGraceEmaMaxMillis: Long? = null,
    @Json(name = "nT") val notificationTimeoutMillis: Long? = null,
    @Json(name = "nF") val noFill: NoFillConfig = NoFillConfig(),
    @Json(name = "mSFPT") val minSettingFloorPriceThreshold: BigDecimal? = null,
    @Json(name = "uO") val updateOn: PriceDiscoveryUpdateOn = PriceDiscoveryUpdateOn.BOTH,
    @Json(name = "eUC") val ecpmUpdateCap: BigDecimal? = null,
    @Json(name = "eL") val externalLoss: ExternalLossConfig = ExternalLossConfig(),
    @Json(name = "fL") val floorLoss: FloorLossConfig = FloorLossConfig(),
) {
    /** The hybrid price-discovery config; all defaults when none is given. */
    fun hybridConfig(): HybridDynamicConfig = hybridDynamic
        ?: fixedHybrid?.toHybridDynamicConfig()
        ?: universalHybrid?.toHybridDynamicConfig()
        ?: adMobPro?.toHybridDynamicConfig()
        ?: HybridDynamicConfig()
}
