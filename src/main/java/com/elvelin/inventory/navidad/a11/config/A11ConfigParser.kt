package com.elvelin.inventory.navidad.a11.config

import com.elvelin.inventory.navidad.core.yieldoptimizer.config.BigDecimalJsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.math.BigDecimal

/** Reads the config document with Moshi. */
object A11ConfigParser {
    val moshi: Moshi = Moshi.Builder().add(BigDecimal::class.java, BigDecimalJsonAdapter).add(KotlinJsonAdapterFactory()).build()

    private val adapter = moshi.adapter(A11Config::class.java)

    /** @throws java.io.IOException or [com.squareup.moshi.JsonDataException] for a bad document. */
    fun parse(json: String): A11Config = adapter.fromJson(json) ?: throw java.io.IOException("empty config document")
}
