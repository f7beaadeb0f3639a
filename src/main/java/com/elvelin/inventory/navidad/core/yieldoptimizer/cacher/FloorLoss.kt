package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

/** Outcome of [floorLossDecision]. */
internal enum class FloorLoss {
    /** Nothing to announce. */
    NONE,

    /** Hold the announcement while a probe at or above the floor is pending. */
    HOLD_ONLY,

    /** Announce the floor. */
    FIRE,
}
