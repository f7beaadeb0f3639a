package com.elvelin.inventory.api.errors

/**
 * An error inside the SDK. [context] holds its details as strings; a failed backend request puts
 * its HTTP status under "httpCode" and the server's message under "httpMessage".
 */
data class SiriusError(
    val context: Map<String, String> = emptyMap(),
    val throwable: Throwable? = null,
)
