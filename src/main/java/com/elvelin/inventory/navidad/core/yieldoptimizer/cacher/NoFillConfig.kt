package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import java.math.BigDecimal

/**
 * When no-fills put the cacher to sleep: after [sleepAfterNoFillsEpsilon] no-fills in a row at
 * prices at or below [epsilon] (eCPM), or after [sleepAfterNoFillsGeneric] failed loads in a row
 * at any price. The next load wakes it.
 */
data class NoFillConfig(
    val epsilon: BigDecimal = BigDecimal("0.01"),
    val sleepAfterNoFillsEpsilon: Int = 2,
    val sleepAfterNoFillsGeneric: Int = 5,
)

/** Which outcomes move the price discovery besides no-fills: fills at load, revenue of impressions, or both. */
enum class PriceDiscoveryUpdateOn {
    NO_FILL, IMPRESSION, BOTH;

    val updatesOnLoad: Boolean get() = this == NO_FILL || this == BOTH
    val updatesOnAdRevenue: Boolean get() = this == IMPRESSION || this == BOTH
}
