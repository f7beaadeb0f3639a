package com.elvelin.felis.core.networking

/** The query parameters every backend request carries. */
interface CommonQueryParamsProvider {
    fun generateParams(): Map<String, Any?>
}
