package com.elvelin.inventory.navidad.adapters.rtb.communication

import com.elvelin.inventory.navidad.core.common.mapOfNotNull
import com.elvelin.inventory.navidad.core.events.types.AdInfoEventData
import java.math.BigDecimal
import org.json.JSONObject

/**
 * The exchange's answer to one bid request (OpenRTB): the winning seat's bids, priced in
 * [currency] per thousand impressions, received at [receivedAtMillis] (wall clock).
 */
class RtbContext(
    val seatBid: SeatBid?,
    val currency: String,
    private val receivedAtMillis: Long,
) {
    private val winningBid: Bid? get() = seatBid?.bid?.firstOrNull()

    /** The winning bid's ad markup. */
    val creative: String? get() = winningBid?.adm

    /** The winning bid's expiry (seconds after the answer, when it says one) has passed. */
    fun bidExpired(): Boolean =
        winningBid?.exp?.let { System.currentTimeMillis() >= receivedAtMillis + it * 1000L } ?: false

    /** What the app's ad callbacks are told of the winning bid. */
    fun winningBidAdParameters(): Map<String, String>? = winningBid?.let {
        mapOfNotNull("bidId" to it.id, "seat" to seatBid?.seat, "price" to it.price?.toString(), "currency" to currency)
    }

    /** The impression pings of the winning bid, its price put in for the auction-price macro. */
    fun impressionUrls(): List<String> {
        val bid = winningBid ?: return emptyList()
        return listOfNotNull(bid.burl).map { it.replace(AUCTION_PRICE, bid.price?.toString().orEmpty()) }
    }

    /** The revenue report of one impression of the winning bid (its price is per thousand). */
    fun revenueReport(): Map<String, Any?>? = winningBid?.price?.let { price ->
        mapOf(
            "type" to AdInfoEventData.Type.IMPRESSION_EVENT.systemName,
            "price" to BigDecimal.valueOf(price).movePointLeft(3).toPlainString(),
            "pricePrecision" to AdInfoEventData.PricePrecision.PRECISE.o7name,
            "priceCurrency" to currency,
            "revenuePartner" to seatBid?.seat,
        )
    }

    class SeatBid(val seat: String?, val bid: List<Bid>?)

    class Bid(val id: String?, val price: Double?, val adm: String?, val burl: String?, val exp: Int?)

    companion object {
        private const val AUCTION_PRICE = "\${AUCTION_PRICE}"

        /** The answer [body] as received now; the first seat that bid wins. */
        fun parse(body: String): RtbContext {
            val json = JSONObject(body)
            val seat = json.optJSONArray("seatbid")?.let { seats ->
                (0 until seats.length()).map { seats.getJSONObject(it) }.firstOrNull { (it.optJSONArray("bid")?.length() ?: 0) > 0 }
            }
            val bids = seat?.getJSONArray("bid")?.let { bids ->
                (0 until bids.length()).map { bids.getJSONObject(it) }.map {
                    Bid(
                        id = it.optString("id").ifEmpty { null },
                        price = if (it.has("price")) it.getDouble("price") else null,
                        adm = it.optString("adm").ifEmpty { null },
                        burl = it.optString("burl").ifEmpty { null },
                        exp = if (it.has("exp")) it.getInt("exp") else null,
                    )
                }
            }
            return RtbContext(
                seatBid = seat?.let { SeatBid(it.optString("seat").ifEmpty { null }, bids) },
                currency = json.optString("cur").ifEmpty { "USD" },
                receivedAtMillis = System.currentTimeMillis(),
            )
        }
    }
}
