package com.elvelin.sirius.api

/** The privacy settings the app gives; usable before init and from any thread. */
interface Privacy {
    fun setDoNotSell(enabled: Boolean)
    fun setChildDirected(enabled: Boolean)
}

/** Signals the publisher gives about its user; usable before init and from any thread. */
interface PublisherProvidedSignals {
    fun setUserId(userId: String)
    fun setPaidUser(paid: Boolean)
}

/** The user's consent, as a consent tool recorded it. */
class UserConsent(
    val jurisdiction: Jurisdiction?,
    /** Consent per vendor, keyed by [Vendor.vendorId] (the IAB TCF vendor id). */
    val consents: Map<String, Boolean>?,
) {
    enum class Jurisdiction { GDPR, LGPD }
}

enum class Vendor(val vendorId: String) {
    GOOGLE_AD_MANAGER("755"),
}
