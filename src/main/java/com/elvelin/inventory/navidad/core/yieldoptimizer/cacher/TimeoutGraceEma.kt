package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Learns the interval between shows as an EMA (alpha [CacherConfiguration.timeoutGraceEmaAlpha])
 * and, with [CacherConfiguration.timeoutGraceEmaFactor], derives the grace period from it.
 */
internal class TimeoutGraceEma(private val now: () -> Long, private val store: Store?) {

    /** Keeps the learned interval across runs. */
    interface Store {
        fun readEmaSecs(): Double?
        fun writeEmaSecs(emaSecs: Double)
    }

    class Sample(val intervalSecs: Double, val emaSecs: Double?, val discarded: Boolean)

    private var lastShowAt: Long? = null
    private var emaSecs: Double? = store?.readEmaSecs()

    /** Records a show; null for the first one, which has no interval yet. */
    fun recordShow(configuration: CacherConfiguration): Sample? {
        val at = now()
        val last = lastShowAt
        lastShowAt = at
        if (last == null) return null
        val interval = (at - last) / 1000.0
        // A clock that did not advance, or a pause longer than a session, tells nothing of the pace.
        if (interval <= 0.0 || interval > MAX_INTERVAL_SECS) return Sample(interval, emaSecs, discarded = true)
        val alpha = configuration.timeoutGraceEmaAlpha
        val next = emaSecs?.let { alpha * interval + (1 - alpha) * it } ?: interval
        emaSecs = next
        store?.writeEmaSecs(next)
        return Sample(interval, next, discarded = false)
    }

    /** The configured grace, or the learned interval times the factor, capped by the EMA max. */
    fun graceBase(configuration: CacherConfiguration): Duration {
        val factor = configuration.timeoutGraceEmaFactor ?: return configuration.timeoutGrace
        val ema = emaSecs ?: return configuration.timeoutGrace
        val learned = (ema * factor).toDuration(DurationUnit.SECONDS)
        val max = configuration.timeoutGraceEmaMax
        return if (max != null && learned > max) max else learned
    }

    fun effectiveShowIntervalSecs(configuration: CacherConfiguration): Double? =
        emaSecs.takeIf { configuration.timeoutGraceEmaFactor != null }

    companion object {
        const val MAX_INTERVAL_SECS = 3600.0
    }
}
