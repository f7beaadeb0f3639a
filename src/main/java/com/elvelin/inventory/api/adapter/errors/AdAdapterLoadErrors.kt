package com.elvelin.inventory.api.adapter.errors

/** Why an adapter could not load an ad. */
enum class AdAdapterLoadErrors { SDK_INTERNAL_ERROR, SDK_INVALID_REQUEST, SDK_NETWORK_ERROR, NO_FILL, OTHER, SDK_NOT_INITIALIZED }
