/*
 * Holds the tuning values HybridBayesianMode reads on each update, floor and outlier call.
 */
package com.elvelin.inventory.navidad.core.pricediscovery.hybrid

class BayesianConfig(
    val targetFillRates: List<Double>,
    val learningRate: Double,
    val learningRateDecay: Double,
    val priorStrength: Double,
    val safeFloorPercent: Double,
    val emaAlpha: Double,
    val outlierZThreshold: Double?
)
