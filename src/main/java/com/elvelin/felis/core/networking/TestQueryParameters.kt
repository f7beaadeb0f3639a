package com.elvelin.felis.core.networking

/**
 * Query parameters that test or debug tooling adds to every backend request; they replace
 * common parameters of the same name.
 */
object TestQueryParameters {
    @Volatile
    var addOnParameters: Map<String, Any?> = emptyMap()
}
