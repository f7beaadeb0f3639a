package com.elvelin.inventory.navidad.core.pricediscovery

import java.math.BigDecimal
import kotlin.time.Duration

/**
 * One ad call of an ad unit: at most one ad is in flight or cached under its [id]. An ad loaded
 * by it times out after [loadTimeout] and expires [maxAge] after it was cached.
 */
data class AdCall(
    val id: String,
    val callType: AdCallType,
    val loadTimeout: Duration,
    val maxAge: Duration,
    val outputExt: AdCallOutputExt? = null,
)

/** How the price of an ad call is set. */
sealed class AdCallType {
    /** Always requested at [floorPrice]. */
    data class Fixed(val floorPrice: BigDecimal) : AdCallType()

    /** Priced by price discovery. */
    data object Dynamic : AdCallType()

    /** Priced by its AdMob PRO mediation group. */
    data object AdMobPro : AdCallType()
}

/** What an ad call carries to its request beyond the price. */
sealed class AdCallOutputExt {
    data class AdMobPro(val mediationGroupId: String?, val mediationGroupPrice: BigDecimal?) : AdCallOutputExt()
}

/** What an ad call gave: a fill at [Fill.price] (eCPM, null when unknown), or none. */
sealed class AdCallResult {
    data class Fill(val price: BigDecimal?) : AdCallResult()

    data object NoFill : AdCallResult()
}
