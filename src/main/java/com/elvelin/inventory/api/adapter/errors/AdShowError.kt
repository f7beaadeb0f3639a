package com.elvelin.inventory.api.adapter.errors

/** Why an adapter could not show its ad. */
enum class AdAdapterShowErrors {
    AD_INCOMPLETE, OTHER, AD_NOT_READY, AD_EXPIRED;

    /** The reason as the telemetry names it, e.g. "ad-not-ready". */
    fun getReason(): String = name.lowercase().replace('_', '-')
}

/** A failed show: the kind, and what the network said. */
class AdShowError(val errorCode: AdAdapterShowErrors, val errorMessage: String) {
    override fun toString(): String = "AdShowError(errorCode=$errorCode, errorMessage=$errorMessage)"
}
