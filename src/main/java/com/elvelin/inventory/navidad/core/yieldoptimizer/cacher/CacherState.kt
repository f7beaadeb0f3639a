package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.pricediscovery.AdCall
import java.math.BigDecimal

internal enum class CacherState { Initialized, Loading, LoadingGrace, Sleeping, Backgrounded }

/** An ad call in flight: requested at [requestedPrice] (eCPM) through [adapter]. */
internal data class ActiveAdCall(val adCall: AdCall, val requestedPrice: BigDecimal, val adapter: AdAdapter)
