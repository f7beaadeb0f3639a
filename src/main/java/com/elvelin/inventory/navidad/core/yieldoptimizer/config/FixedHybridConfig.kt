/*
 * Holds a set of optimizer tuning values read from compact JSON and turns them into a
 * HybridDynamicConfig. Moshi fills the class from JSON, then toHybridDynamicConfig hands the
 * values on by name.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.config

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.math.BigDecimal

@JsonClass(generateAdapter = true)
data class FixedHybridConfig(
    @Json(name = "p")
    val price: BigDecimal? = null,

    @Json(name = "eA")
    val emaAlpha: Double? = null,

    @Json(name = "a")
    val adjustment: Double? = null,

    @Json(name = "eF")
    val explorationFloors: Int? = null,

    @Json(name = "sFP")
    val safeFloorPercent: Double? = null,

    @Json(name = "fTS")
    val fillsToSwitch: Int? = null,

    @Json(name = "tFRs")
    val targetFillRates: List<Double>? = null,

    @Json(name = "lR")
    val learningRate: Double? = null,

    @Json(name = "lRD")
    val learningRateDecay: Double? = null,

    @Json(name = "pS")
    val priorStrength: Double? = null,

    @Json(name = "oZT")
    val outlierZThreshold: Double? = null,

    @Json(name = "cMB")
    val coldModeBehavior: String? = null,

    @Json(name = "mLT")
    val minLearnThreshold: BigDecimal? = null,

    @Json(name = "mP")
    val minPrice: BigDecimal? = null,

    @Json(name = "eNFT")
    val emaNoFillTolerance: Double? = null,

    @Json(name = "sP")
    val snapPercent: Double? = null
) {
    /**
     * Each value is passed through unchanged, so a null from missing JSON reaches
     * HybridDynamicConfig as null rather than as a default chosen here.
     */
    fun toHybridDynamicConfig(): HybridDynamicConfig = HybridDynamicConfig(
        price = price,
        emaAlpha = emaAlpha,
        adjustment = adjustment,
        explorationFloors = explorationFloors,
        safeFloorPercent = safeFloorPercent,
        fillsToSwitch = fillsToSwitch,
        targetFillRates = targetFillRates,
        learningRate = learningRate,
        learningRateDecay = learningRateDecay,
        priorStrength = priorStrength,
        outlierZThreshold = outlierZThreshold,
        coldModeBehavior = coldModeBehavior,
        minLearnThreshold = minLearnThreshold,
        minPrice = minPrice,
        emaNoFillTolerance = emaNoFillTolerance
    )
}
