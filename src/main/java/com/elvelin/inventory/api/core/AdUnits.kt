package com.elvelin.inventory.api.core

/** One ad unit: the id the app loads it by, and its format. */
data class AdUnits(val id: String, val type: AdTypes)
