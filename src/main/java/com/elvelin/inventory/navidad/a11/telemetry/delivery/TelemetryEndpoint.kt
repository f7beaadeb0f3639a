package com.elvelin.inventory.navidad.a11.telemetry.delivery

/** The telemetry endpoints, as paths under the base URL. Heartbeats go to [INIT]. */
enum class TelemetryEndpoint(val path: String) {
    INIT("init"),
    FAILURE("failure"),
}
