/*
 * Keeps price-discovery state across runs as text values under string keys, with a separate set of
 * keys for each ad unit. The companion builds those keys, one per piece of hybrid state. The
 * SharedPreferences store writes decimals as plain strings and parses them back on read, so a
 * BigDecimal goes through the same string entries as any other value.
 */
package com.elvelin.inventory.navidad.core.pricediscovery

import android.content.SharedPreferences
import java.math.BigDecimal

/** Keeps price-discovery state across runs. */
interface PriceDiscoveryStateStore {
    fun getBigDecimal(key: String): BigDecimal?
    fun putBigDecimal(key: String, value: BigDecimal)
    fun getString(key: String): String?
    fun putString(key: String, value: String)
    fun remove(key: String)

    companion object {
        // Each key ends with the ad unit id, e.g. unit "banner" gives "pd_hybrid_mode_banner", so
        // units never share state.
        fun hybridModeKey(adUnitId: String): String = "pd_hybrid_mode_$adUnitId"
        fun hybridEmaPriceKey(adUnitId: String): String = "pd_hybrid_ema_price_$adUnitId"
        fun hybridHighestFloorKey(adUnitId: String): String = "pd_hybrid_highest_floor_$adUnitId"
        fun hybridMuKey(adUnitId: String): String = "pd_hybrid_mu_$adUnitId"
        fun hybridLogSigmaKey(adUnitId: String): String = "pd_hybrid_log_sigma_$adUnitId"
        fun hybridNObsKey(adUnitId: String): String = "pd_hybrid_n_obs_$adUnitId"
    }
}

/** A [PriceDiscoveryStateStore] in [prefs]; numbers are kept as their exact decimal strings. */
class SharedPreferencesPriceDiscoveryStateStore(private val prefs: SharedPreferences) : PriceDiscoveryStateStore {
    /**
     * A value that does not parse as a decimal reads as null, just like a missing key.
     */
    override fun getBigDecimal(key: String): BigDecimal? = prefs.getString(key, null)?.toBigDecimalOrNull()

    /**
     * toPlainString writes no exponent, e.g. 1E+3 is kept as "1000".
     */
    override fun putBigDecimal(key: String, value: BigDecimal) = putString(key, value.toPlainString())

    override fun getString(key: String): String? = prefs.getString(key, null)

    /**
     * apply updates memory at once and writes to disk in the background, reporting no failure.
     */
    override fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    override fun remove(key: String) = prefs.edit().remove(key).apply()
}
