package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import java.math.BigDecimal

/**
 * Announcing an external loss to the adapter the moment it is known.
 *
 * @param enabled off means the loss signal behaves as without the flag.
 * @param skipWhileProbePending hold the announcement while a probe at or above the floor is
 * pending; off announces regardless of a pending probe.
 * @param canReturnBelowFloor if true, an ad priced below the floor given to [AdCacher.load] is
 * still delivered instead of being withheld.
 */
data class FloorLossConfig(
    val enabled: Boolean = true,
    val skipWhileProbePending: Boolean = true,
    val canReturnBelowFloor: Boolean = false,
)

/**
 * Whether an external loss known to the evidence source should be announced. [floor] is what would
 * be announced, [highestRegularCached] the best regular ad of the cache. Nothing is announced when
 * the cache holds a priority ad or already beats the floor.
 */
internal fun floorLossDecision(
    floor: BigDecimal?,
    highestRegularCached: BigDecimal?,
    hasPriorityAd: Boolean,
    probePendingAtOrAboveFloor: Boolean,
    skipWhileProbePending: Boolean,
): FloorLoss {
    // A missing, zero or negative floor never leads to an announcement.
    if (floor == null || floor <= BigDecimal.ZERO) return FloorLoss.NONE
    // A priority ad in cache suppresses the announcement
    if (hasPriorityAd) return FloorLoss.NONE
    // With no regular ad cached, there is nothing the floor could be said to beat.
    if (highestRegularCached == null) return FloorLoss.NONE
    // The cache already serves that much: the announcement changes nothing anymore
    if (floor <= highestRegularCached) return FloorLoss.NONE
    // Checked last, so every NONE condition above takes precedence over a hold.
    if (skipWhileProbePending && probePendingAtOrAboveFloor) return FloorLoss.HOLD_ONLY
    return FloorLoss.FIRE
}
