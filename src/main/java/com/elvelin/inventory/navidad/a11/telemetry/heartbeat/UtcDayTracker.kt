package com.elvelin.inventory.navidad.a11.telemetry.heartbeat

/**
 * Tracks UTC day transitions to detect when a heartbeat should be sent.
 *
 * "Day" is defined by the UTC calendar: a new day starts at 00:00:00.000 UTC.
 * The tracker persists the day number in SharedPreferences so it survives process death.
 */
interface UtcDayTracker {

    /**
     * Returns true if [nowMs] falls in a different UTC day than the last recorded day,
     * or if no day has been recorded yet (first trigger).
     */
    fun isNewDay(nowMs: Long): Boolean

    /**
     * Records [nowMs] as the current day in the persistent store.
     */
    fun markDay(nowMs: Long)
}
