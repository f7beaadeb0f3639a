/*
 * Holds a hybrid pricing configuration decoded from JSON with short keys, and converts it into a
 * HybridDynamicConfig.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.config

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.math.BigDecimal

/**
 * Moshi's generated adapter reads each short key into the matching field, and a key absent from
 * the JSON keeps the field's null default, so every value here may be null.
 */
@JsonClass(generateAdapter = true)
data class UniversalHybridConfig(
    @Json(name = "p")  val price: BigDecimal? = null,
    @Json(name = "eA") val emaAlpha: Double? = null,
    @Json(name = "a")  val adjustment: Double? = null,
    @Json(name = "eF") val explorationFloors: Int? = null,
    @Json(name = "sFP") val safeFloorPercent: Double? = null,
    @Json(name = "fTS") val fillsToSwitch: Int? = null,
    @Json(name = "tFRs") val targetFillRates: List<Double>? = null,
    @Json(name = "lR") val learningRate: Double? = null,
    @Json(name = "lRD") val learningRateDecay: Double? = null,
    @Json(name = "pS") val priorStrength: Double? = null,
    @Json(name = "oZT") val outlierZThreshold: Double? = null,
    @Json(name = "cMB") val coldModeBehavior: String? = null,
    @Json(name = "mLT") val minLearnThreshold: BigDecimal? = null,
    @Json(name = "mP") val minPrice: BigDecimal? = null,
    @Json(name = "eNFT") val emaNoFillTolerance: Double? = null,
    @Json(name = "sP") val snapPercent: Double? = null,
    @Json(name = "sPW") val snapPercentWide: Double? = null,
    @Json(name = "fSDONF") val fixedSearchDepthOnNoFill: Int? = null,
) {
    /**
     * Passes the fifteen fields from price through emaNoFillTolerance by position, so their order
     * must match HybridDynamicConfig's constructor parameters; snapPercent, snapPercentWide and
     * fixedSearchDepthOnNoFill are not passed.
     */
    fun toHybridDynamicConfig(): HybridDynamicConfig = HybridDynamicConfig(price, emaAlpha, adjustment, explorationFloors, safeFloorPercent, fillsToSwitch, targetFillRates, learningRate, learningRateDecay, priorStrength, outlierZThreshold, coldModeBehavior, minLearnThreshold, minPrice, emaNoFillTolerance)
}
