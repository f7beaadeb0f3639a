package com.elvelin.inventory.navidad.core.selection

import com.elvelin.inventory.navidad.adapters.rtb.RtbDataConsumerAdapter
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbContext
import com.elvelin.inventory.navidad.core.adapters.AdAdapter

/** This request's bid answer when [adapter] can render it: it holds a creative, won by the adapter's network when it names a seat. */
fun RequestContext.getValidRtbContext(adapter: RtbDataConsumerAdapter): RtbContext? = rtbContext?.takeIf { context ->
    val seat = context.seatBid?.seat
    context.creative != null && (seat == null || seat.equals((adapter as? AdAdapter)?.adNetworkName, ignoreCase = true))
}
