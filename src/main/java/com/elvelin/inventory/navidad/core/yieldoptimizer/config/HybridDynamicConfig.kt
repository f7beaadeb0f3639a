/*
 * Holds optional tuning values for a hybrid dynamic configuration. Every property is nullable and
 * defaults to null, so any subset of keys may be present.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.config

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.math.BigDecimal

@JsonClass(generateAdapter = true)
data class HybridDynamicConfig(
    @Json(name = "p") val price: BigDecimal? = null,
    @Json(name = "eA") val emaAlpha: Double? = null,
    @Json(name = "a") val adjustment: Double? = null,
    @Json(name = "eF") val explorationFloors: Int? = null,
    @Json(name = "sFP") val safeFloorPercent: Double? = null,
    @Json(name = "fTS") val fillsToSwitch: Int? = null,

    // Target fill rates (optional).
    @Json(name = "tFRs") val targetFillRates: List<Double>? = null,

    // Learning-rate, decay, prior and outlier controls (optional)
    @Json(name = "lR") val learningRate: Double? = null,
    @Json(name = "lRD") val learningRateDecay: Double? = null,
    @Json(name = "pS") val priorStrength: Double? = null,
    @Json(name = "oZT") val outlierZThreshold: Double? = null,

    @Json(name = "cMB") val coldModeBehavior: String? = null,
    @Json(name = "mLT") val minLearnThreshold: BigDecimal? = null,
    @Json(name = "mP") val minPrice: BigDecimal? = null,
    @Json(name = "eNFT") val emaNoFillTolerance: Double? = null
)
