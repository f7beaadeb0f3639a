package com.elvelin.inventory.navidad.core.pricediscovery

import java.math.BigDecimal

private val THOUSAND = BigDecimal(1000)

/** Revenue of one impression to eCPM (revenue per thousand impressions). */
fun BigDecimal.rawToEcpm(): BigDecimal = multiply(THOUSAND)

fun BigDecimal?.toLogString(): String = this?.stripTrailingZeros()?.toPlainString() ?: "null"
