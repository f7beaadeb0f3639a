package com.elvelin.felis.core.config

import com.squareup.moshi.Json

/** The remote configuration the backend requests read. */
interface Config {
    /** The general part of the configuration now in use, or null while none is known. */
    suspend fun getGeneral(): GeneralConfig?
}

data class GeneralConfig(
    /** The country the backend assigns to this client; it overrides the device's country. */
    @Json(name = "cCC") val clientCountryCode: String? = null,
)
