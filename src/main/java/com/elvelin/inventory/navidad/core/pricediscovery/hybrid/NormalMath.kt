package com.elvelin.inventory.navidad.core.pricediscovery.hybrid

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.ln1p
import kotlin.math.sqrt

/** Standard normal helpers. */
object NormalMath {
    private val LN_SQRT_2PI = 0.5 * ln(2.0 * PI)
    private val SQRT_2 = sqrt(2.0)

    fun logPdf(z: Double): Double = -0.5 * z * z - LN_SQRT_2PI

    /** log Φ(z), finite far into the lower tail. */
    fun logCdf(z: Double): Double {
        // Φ(z) = erfc(-z/√2)/2, with log erfc(x) taken in log form for x ≥ 0 so it does not
        // underflow.
        val x = -z / SQRT_2
        return if (x >= 0) ln(0.5) + logErfc(x) else ln1p(-0.5 * exp(logErfc(-x)))
    }

    /**
     * log erfc(x) for x ≥ 0 (Chebyshev fit, Numerical Recipes erfcc; fractional error below
     * 1.2e-7).
     */
    private fun logErfc(x: Double): Double {
        val t = 1.0 / (1.0 + 0.5 * abs(x))
        val poly = -1.26551223 + t * (1.00002368 + t * (0.37409196 + t * (0.09678418 +
            t * (-0.18628806 + t * (0.27886807 + t * (-1.13520398 + t * (1.48851587 +
            t * (-0.82215223 + t * 0.17087277))))))))
        return ln(t) - x * x + poly
    }

    /** Inverse of Φ (Acklam's rational approximation, relative error below 1.2e-9). */
    fun ppf(p: Double): Double {
        require(p > 0.0 && p < 1.0) { "p must be in (0, 1), got $p" }
        return when {
            p < P_LOW -> {
                val q = sqrt(-2 * ln(p))
                (((((C[0] * q + C[1]) * q + C[2]) * q + C[3]) * q + C[4]) * q + C[5]) /
                    ((((D[0] * q + D[1]) * q + D[2]) * q + D[3]) * q + 1)
            }
            p <= 1 - P_LOW -> {
                val q = p - 0.5
                val r = q * q
                (((((A[0] * r + A[1]) * r + A[2]) * r + A[3]) * r + A[4]) * r + A[5]) * q /
                    (((((B[0] * r + B[1]) * r + B[2]) * r + B[3]) * r + B[4]) * r + 1)
            }
            else -> -ppf(1 - p)
        }
    }

    fun ema(previous: Double, value: Double, alpha: Double): Double = alpha * value + (1 - alpha) * previous

    /** [num] evenly spaced values from [start] to [stop], both included. */
    fun linspace(start: Double, stop: Double, num: Int): List<Double> = when {
        num <= 0 -> emptyList()
        num == 1 -> listOf(start)
        else -> List(num) { i -> start + (stop - start) * i / (num - 1) }
    }

    private const val P_LOW = 0.02425
    private val A = doubleArrayOf(-3.969683028665376e+01, 2.209460984245205e+02, -2.759285104469687e+02, 1.383577518672690e+02, -3.066479806614716e+01, 2.506628277459239e+00)
    private val B = doubleArrayOf(-5.447609879822406e+01, 1.615858368580409e+02, -1.556989798598866e+02, 6.680131188771972e+01, -1.328068155288572e+01)
    private val C = doubleArrayOf(-7.784894002430293e-03, -3.223964580411365e-01, -2.400758277161838e+00, -2.549732539343734e+00, 4.374664141464968e+00, 2.938163982698783e+00)
    private val D = doubleArrayOf(7.784695709041462e-03, 3.224671290700398e-01, 2.445134137142996e+00, 3.754408661907416e+00)
}
