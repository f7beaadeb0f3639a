package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

/**
 * Announcing an external loss to the adapter the moment it is known.
 *
 * @param enabled off means the loss signal behaves as without the flag.
 * @param skipWhileProbePending hold the announcement while a probe at or above the floor is
 * pending; off announces regardless of a pending probe.
 * @param canReturnBelowFloor if true, the announcement fires regardless of
 * [com.elvelin.inventory.navidad.core.yieldoptimizer.Floor.canReturnBelowFloor].
 */
data class FloorLossConfig(
    val enabled: Boolean = true,
    val skipWhileProbePending: Boolean = true,
    val canReturnBelowFloor: Boolean = false,
)
