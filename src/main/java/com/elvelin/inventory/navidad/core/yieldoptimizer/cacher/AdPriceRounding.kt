package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import java.math.BigDecimal
import java.math.RoundingMode

/** Turns a price from the price discovery into the price requested and the floor set on the call. */
internal object AdPriceRounding {
    /** Prices are requested in cents. */
    private const val SCALE = 2

    /**
     * Below [minSettingFloorPriceThreshold] the call goes out without a floor and the price counts
     * as 0. Otherwise the price is rounded to cents, up when rounding would take it below
     * [floorPrice]; a price rounded to 0 sets no floor.
     */
    fun resolveRequestPrice(price: BigDecimal, floorPrice: BigDecimal, minSettingFloorPriceThreshold: BigDecimal?): Resolved {
        if (minSettingFloorPriceThreshold != null && price < minSettingFloorPriceThreshold) {
            return Resolved(BigDecimal.ZERO, null, belowThreshold = true)
        }
        var rounded = price.setScale(SCALE, RoundingMode.HALF_UP)
        if (rounded < floorPrice && price >= floorPrice) rounded = price.setScale(SCALE, RoundingMode.CEILING)
        return Resolved(rounded, rounded.takeIf { it.signum() > 0 }, belowThreshold = false)
    }

    class Resolved(val requestedPrice: BigDecimal, val floorForLoader: BigDecimal?, val belowThreshold: Boolean)
}
