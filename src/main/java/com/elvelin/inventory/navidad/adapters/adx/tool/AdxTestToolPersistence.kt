package com.elvelin.inventory.navidad.adapters.adx.tool

import android.content.Context
import android.content.SharedPreferences

/**
 * Tiny SharedPreferences-backed persistence for the Google Ad Manager test tool.
 *
 * Stored:
 * - [gamTestDevice] — whether this device is registered as a Google test device.
 *
 * The app context is captured through [init] by [GoogleAdManagerTestTool].
 */
internal object AdxTestToolPersistence {
    private const val PREFS_NAME = "adx_debug_prefs"
    private const val KEY_GAM_TEST_DEVICE = "gam_test_device"

    private var sharedPreferences: SharedPreferences? = null

    /**
     * Captures the application context. Safe to call repeatedly; later calls are no-ops.
     */
    fun init(appContext: Context) {
        if (sharedPreferences != null) return
        // Keeping only the application context means an Activity passed in is never retained by
        // this object.
        sharedPreferences = appContext.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    var gamTestDevice: Boolean
        get() {
            // Before init, reads report false.
            val prefs = sharedPreferences ?: return false
            return getBooleanSafe(prefs, KEY_GAM_TEST_DEVICE, false)
        }
        set(value) {
            // Before init, writes are silently dropped.
            sharedPreferences?.edit()?.putBoolean(KEY_GAM_TEST_DEVICE, value)?.apply()
        }

    private fun getBooleanSafe(
        prefs: SharedPreferences,
        key: String,
        defaultValue: Boolean,
    ): Boolean {
        return try {
            prefs.getBoolean(key, defaultValue)
        } catch (_: ClassCastException) {
            defaultValue
        }
    }
}
