package com.elvelin.inventory.navidad.o7.config

import com.elvelin.inventory.api.core.AdUnits

/** The ad unit a selection runs for. */
typealias AdUnit = AdUnits
