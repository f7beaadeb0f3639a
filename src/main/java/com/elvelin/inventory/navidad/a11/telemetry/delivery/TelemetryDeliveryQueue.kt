package com.elvelin.inventory.navidad.a11.telemetry.delivery

/** Delivers encrypted telemetry events, retrying failed posts. */
interface TelemetryDeliveryQueue {
    fun enqueueInit(jweBody: String, unencryptedBody: String)
    fun enqueueFailure(jweBody: String, unencryptedBody: String)
    fun enqueueHeartbeat(jweBody: String, unencryptedBody: String)

    /** Cancels every delivery in flight. */
    fun reset()
}
