package com.elvelin.inventory.navidad.a11.telemetry.config

import com.elvelin.inventory.navidad.a11.config.A11ConfigService

/** Gives the telemetry base URL of the config in use. */
class A11TelemetryBaseUrlResolver(private val configService: A11ConfigService) {
    /** Null while the config in use has no telemetry part or base URL. */
    fun resolve(): String? = configService.a11Config.value?.telemetryConfig?.baseUrl
}
