package com.elvelin.inventory.navidad.core.yieldoptimizer

import java.util.concurrent.ThreadLocalRandom
import kotlin.math.exp

/** Random spread of values, so that timers started together do not end together. */
object Fuzzer {
    /**
     * [value] times a log-normal factor of spread [sigma], kept within ±[maxFuzzPercent]
     * (a fraction, 0.5 = 50%) of [value].
     */
    fun logNormal(value: Double, sigma: Double, maxFuzzPercent: Double): Double {
        val fuzzed = value * exp(sigma * ThreadLocalRandom.current().nextGaussian())
        return fuzzed.coerceIn(value * (1 - maxFuzzPercent), value * (1 + maxFuzzPercent))
    }
}
