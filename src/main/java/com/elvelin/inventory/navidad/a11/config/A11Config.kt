package com.elvelin.inventory.navidad.a11.config

import com.elvelin.felis.core.config.GeneralConfig
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import com.squareup.moshi.Json

/**
 * The config document. Each part is optional; keys that no part reads are skipped, so a document
 * may already carry the parts that other readers take.
 */
data class A11Config(
    @Json(name = "tC") val telemetryConfig: TelemetryConfig? = null,
    @Json(name = "g") val general: GeneralConfig? = null,
    @Json(name = "aUs") val adUnits: List<NavidAdConfig.AdUnitConfig>? = null,
)

/** Where and how the telemetry events go. */
data class TelemetryConfig(
    /** The base URL the telemetry endpoints are joined to. */
    @Json(name = "bU") val baseUrl: String? = null,
    /** Whether failure events carry their detailed data. */
    @Json(name = "eDFE") val eventDataFieldEnabled: Boolean = false,
    /** The RSA public key the events are encrypted to: base64 of its X.509 encoding. */
    @Json(name = "pK") val publicKey: String? = null,
)

/** The config now in use; a provisional one (a seed) is replaced by the fetched one. */
data class ConfigState(val config: A11Config?, val isProvisional: Boolean)
