package com.elvelin.inventory.api.adapter.errors

/** A failed ad request: the kind, and what the network said. */
class AdRequestError(
    val errorCode: AdAdapterLoadErrors,
    val errorMessage: String?,
    val adNetworkErrorCode: String? = null,
    val adNetworkErrorMessage: String? = null,
) {
    override fun toString(): String =
        "AdRequestError(errorCode=$errorCode, errorMessage=$errorMessage, " +
            "adNetworkErrorCode=$adNetworkErrorCode, adNetworkErrorMessage=$adNetworkErrorMessage)"
}
