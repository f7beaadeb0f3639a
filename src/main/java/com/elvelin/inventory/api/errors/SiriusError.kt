package com.elvelin.inventory.api.errors

import com.elvelin.sirius.api.LoadError

/**
 * An error inside the SDK. [context] holds its details as strings; a failed backend request puts
 * its HTTP status under "httpCode" and the server's message under "httpMessage". A failed load
 * tells its [loadError], a failed show its [showCode].
 */
data class SiriusError(
    val context: Map<String, String> = emptyMap(),
    val throwable: Throwable? = null,
    val loadError: LoadError? = null,
    val showCode: ShowCode? = null,
) {
    constructor(showCode: ShowCode) : this(emptyMap(), null, null, showCode)
}
