/*
 * Derives price floors from two mutable values, emaPrice and highestFloor, which updateBounds
 * moves after each auction result and getFloors reads.
 */
package com.elvelin.inventory.navidad.core.pricediscovery.hybrid

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Floor discovery from a running price EMA and an adaptive highest floor.
 */
class HybridEmaMode(
    val emaAlpha: Double,
    val adjustment: Double,
    val safeFloorPercent: Double,
    val noFillTolerance: Double,
    val nFloors: Int,
    val emaFillIdx: Double = 1.0,
    var emaPrice: Double,
    var highestFloor: Double
) {
    fun updateBounds(price: Double, filled: Boolean) {
        if (filled) {
            if (price >= highestFloor) highestFloor = price * (1.0 + adjustment)
            emaPrice = NormalMath.ema(emaPrice, price, emaAlpha)
        } else {
            // An unfilled price near or below the EMA resets emaPrice just under it, and
            // highestFloor is capped at that price.
            if (price <= emaPrice * (1.0 + noFillTolerance * adjustment)) {
                emaPrice = price * (1.0 - adjustment)
            }
            highestFloor = min(highestFloor, price)
        }
    }

    fun getFloors(minPrice: Double): List<Double> {
        // nFloors must be at least 2. desatTarget is chosen so the floor at index emaFillIdx lands
        // on emaPrice: with nFloors 3, emaFillIdx 1, emaPrice 1.5 and highestFloor 2, k is about
        // 0.586 and the floors are 0.79, 1.5 and 2.0 before the safe floor is prepended.
        val k = 2.0 - 2.0.pow(emaFillIdx / (nFloors - 1))
        val desatTarget = max(max((emaPrice - highestFloor * k) / (1.0 - k), 0.0), minPrice)
        val top = max(highestFloor, desatTarget)

        val floors = (nFloors - 1 downTo 0).map { i ->
            desatTarget + (top - desatTarget) * (2.0 - 2.0.pow(i.toDouble() / (nFloors - 1)))
        }.toMutableList()

        floors.add(0, max(floors.first() * safeFloorPercent, minPrice))
        return floors
    }
}
