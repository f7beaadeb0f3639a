package com.elvelin.inventory.navidad.core.yieldoptimizer.config

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.math.BigDecimal

/** An AdMob PRO mediation group: its id and its price (eCPM). */
@JsonClass(generateAdapter = true)
data class MediationGroupConfig(
    @Json(name = "i") val id: String? = null,
    @Json(name = "p") val price: BigDecimal? = null,
)
