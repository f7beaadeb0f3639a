/*
 * Holds tuning settings decoded from JSON with Moshi, where short keys such as "eA" or "tFRs" map
 * onto readable property names. Every property is nullable and defaults to null, so a payload may
 * carry any subset of keys. The class converts itself to a HybridDynamicConfig for use elsewhere.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.config

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.math.BigDecimal

@JsonClass(generateAdapter = true)
data class AdMobProConfig(
    @Json(name = "p") val price: BigDecimal? = null,
    @Json(name = "eA") val emaAlpha: Double? = null,
    @Json(name = "a") val adjustment: Double? = null,
    @Json(name = "eF") val explorationFloors: Int? = null,
    @Json(name = "sFP") val safeFloorPercent: Double? = null,
    @Json(name = "fTS") val fillsToSwitch: Int? = null,
    @Json(name = "tFRs") val targetFillRates: List<Double?>? = null,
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
    @Json(name = "mGs") val mediationGroups: List<MediationGroupConfig>? = null
) {
    /**
     * Nulls pass through unchanged, and null entries of targetFillRates are dropped. Only the
     * fields named here are carried over, so a new field needs adding here too.
     */
    fun toHybridDynamicConfig() = HybridDynamicConfig(
        price               = price,
        emaAlpha            = emaAlpha,
        adjustment          = adjustment,
        explorationFloors   = explorationFloors,
        safeFloorPercent    = safeFloorPercent,
        fillsToSwitch       = fillsToSwitch,
        targetFillRates     = targetFillRates?.filterNotNull(),
        learningRate        = learningRate,
        learningRateDecay   = learningRateDecay,
        priorStrength       = priorStrength,
        outlierZThreshold   = outlierZThreshold,
        coldModeBehavior    = coldModeBehavior,
        minLearnThreshold   = minLearnThreshold,
        minPrice            = minPrice,
        emaNoFillTolerance  = emaNoFillTolerance
    )
}
