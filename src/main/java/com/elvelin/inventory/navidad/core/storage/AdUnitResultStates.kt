package com.elvelin.inventory.navidad.core.storage

/** The state of a stored ad. */
enum class AdUnitResultStates { READY, DISPLAYED, EXPIRED, COMPLETED }
