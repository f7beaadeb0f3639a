/*
 * Persists the current UTC day number in lazily obtained SharedPreferences; isNewDay compares it
 * with the day of nowMs and markDay overwrites it, each call synchronized on this instance.
 */
package com.elvelin.inventory.navidad.a11.telemetry.heartbeat

import android.content.SharedPreferences
import androidx.core.content.edit
import com.elvelin.felis.core.di.annotation.AppPreferences
import com.elvelin.felis.core.util.getLongSafe
import dagger.Lazy
import javax.inject.Inject

internal class UtcDayTrackerImpl @Inject constructor(
    @AppPreferences private val prefs: Lazy<SharedPreferences>,
) : UtcDayTracker {

    @Synchronized
    override fun isNewDay(nowMs: Long): Boolean {
        val recorded = prefs.get().getLongSafe(PREFS_KEY_LAST_DAY, NO_DAY)
        // With nothing stored, NO_DAY matches no real day, so the first call returns true; e.g.
        // nowMs 86,400,000 gives day 1, and floorDiv puts -1 ms on day -1.
        return recorded != nowMs.utcDay()
    }

    @Synchronized
    override fun markDay(nowMs: Long) {
        prefs.get().edit {
            putLong(PREFS_KEY_LAST_DAY, nowMs.utcDay())
        }
    }

    /** Returns the UTC day number (days since epoch, floored) for this epoch-millis value. */
    private fun Long.utcDay(): Long = Math.floorDiv(this, MS_PER_DAY)

    private companion object {
        const val MS_PER_DAY = 24L * 60 * 60 * 1000L
        const val NO_DAY = Long.MIN_VALUE
        const val PREFS_KEY_LAST_DAY = "com.elvelin.inventory.navidad.a11.telemetry.heartbeat.UtcDayTracker.lastDay"
    }
}
