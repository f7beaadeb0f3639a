package com.elvelin.inventory.navidad.core.pricediscovery

import java.math.BigDecimal

/**
 * Trips after [MAX_NO_FILLS] no-fills in a row; a fill resets it. With [isBestAdjustment], a
 * no-fill above the best fill price seen so far does not count, as it only explored upwards.
 */
class PenaltyBox(private val isBestAdjustment: Boolean) {
    private var noFillsInRow = 0
    private var bestFill: BigDecimal? = null

    fun record(price: BigDecimal, result: AdCallResult) {
        when (result) {
            is AdCallResult.Fill -> {
                noFillsInRow = 0
                val filled = result.price?.max(price) ?: price
                bestFill = bestFill?.max(filled) ?: filled
            }
            AdCallResult.NoFill -> {
                val best = bestFill
                if (!isBestAdjustment || best == null || price <= best) noFillsInRow++
            }
        }
    }

    fun isActive(): Boolean = noFillsInRow >= MAX_NO_FILLS

    companion object {
        const val MAX_NO_FILLS = 5
    }
}
