package com.elvelin.inventory.navidad.a11.telemetry

/** The SDK's own telemetry: the init, failure and heartbeat events. */
internal interface A11TelemetryService {
    /** Starts a cycle: one init event, at most one failure event, heartbeats on new UTC days. */
    fun onSdkInit()

    /** Sends this cycle's failure event with [errorMessage], unless one went already. */
    fun reportFailure(errorMessage: String?)

    /** Cancels everything in flight. */
    fun reset()
}
