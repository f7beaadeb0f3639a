package com.elvelin.inventory.navidad.core.events.types

/** The names in an ad's event data, e.g. the revenue report of an impression. */
object AdInfoEventData {
    enum class Type(val systemName: String) { IMPRESSION_EVENT("impression") }

    /** How exact a reported price is. */
    enum class PricePrecision(val o7name: String) {
        PRECISE("precise"), ESTIMATED("estimated"), MANUAL("manual"), UNKNOWN("unknown")
    }
}
