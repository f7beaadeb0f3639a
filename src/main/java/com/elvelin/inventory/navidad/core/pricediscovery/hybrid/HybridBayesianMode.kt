/*
 * Keeps a lognormal price model as mutable mu and logSigma and turns it into price floors.
 * updatePosterior takes one clamped gradient step per auction result and counts it in nObs, which
 * shrinks later steps. updatePriorFromFloor moves only muPrior, while getFloors and isOutlier just
 * read the state. Instances come from seeded or fromSamples, which start the priors at the
 * starting mu and sigma.
 */
package com.elvelin.inventory.navidad.core.pricediscovery.hybrid

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Bayesian posterior over a lognormal auction-price distribution fitted by stochastic gradient
 * descent on (mu, log_sigma). Log-space makes negative prices impossible by construction.
 */
class HybridBayesianMode(
    var mu: Double,
    var logSigma: Double,
    var nObs: Int,
    var muPrior: Double,
    val muPriorStd: Double,
    val sigmaPrior: Double,
    val sigmaPriorStd: Double
) {
    fun sigma(): Double = exp(logSigma)

    fun updatePosterior(cfg: BayesianConfig, price: Double, filled: Boolean) {
        // Prices are floored at 1e-12 so ln never sees zero or a negative value.
        val logX = ln(price.coerceAtLeast(1e-12))
        val sigma = sigma()
        // z is clamped to ±10 so one extreme price cannot yield a huge gradient.
        val z = ((logX - mu) / sigma).coerceIn(-Z_CLAMP, Z_CLAMP)

        val logLlMu: Double
        val logLlLogSigma: Double
        if (filled) {
            // For a filled price these are the derivatives of the normal log-density of ln price
            // with respect to mu and logSigma.
            logLlMu = z / sigma
            logLlLogSigma = z * z - 1.0
        } else {
            val r = exp(NormalMath.logPdf(z) - NormalMath.logCdf(z))
            // If the exp ratio overflows or is NaN, -z is used instead.
            val rSafe = if (r.isInfinite() || r.isNaN()) -z else r
            val lam = -rSafe
            logLlLogSigma = z * lam
            logLlMu = lam / sigma
        }

        // Prior pull toward muPrior and sigmaPrior.
        val gMu = -cfg.priorStrength * (mu - muPrior)
        val gLogSigma = -cfg.priorStrength * (sigma - sigmaPrior)

        // The rate shrinks as observations grow: rate 0.1, decay 0.01 and nObs 100 give 0.05.
        val lrT = cfg.learningRate / (1.0 + cfg.learningRateDecay * nObs)
        val dMu = (lrT * (logLlMu + gMu / (muPriorStd * muPriorStd)))
            .coerceIn(-MAX_POSTERIOR_STEP, MAX_POSTERIOR_STEP)
        val dLogSigma = (lrT * (logLlLogSigma + gLogSigma / (sigmaPriorStd * sigmaPriorStd) * sigma))
            .coerceIn(-MAX_POSTERIOR_STEP, MAX_POSTERIOR_STEP)

        mu += dMu
        logSigma = (logSigma + dLogSigma).coerceIn(ln(SIGMA_MIN), ln(SIGMA_MAX))
        nObs++
    }

    fun updatePriorFromFloor(cfg: BayesianConfig, floorPrice: Double) {
        val logFloor = ln(floorPrice.coerceAtLeast(1e-12))
        // This is an EMA in log space: emaAlpha 0.2, muPrior 0 and floor e give muPrior 0.2.
        muPrior = cfg.emaAlpha * logFloor + (1.0 - cfg.emaAlpha) * muPrior
    }

    fun getFloors(cfg: BayesianConfig, minPrice: Double): List<Double> {
        val sigma = sigma()
        val raw = cfg.targetFillRates.map { fillRate ->
            max(exp(mu + NormalMath.ppf(1.0 - fillRate) * sigma), minPrice)
        }.toMutableList()
        // targetFillRates must be non-empty, since last() throws on empty. The safe floor scales
        // the last target by safeFloorPercent, and the reverse puts it first.
        raw.add(max(raw.last() * cfg.safeFloorPercent, minPrice))
        raw.reverse()
        return raw
    }

    fun isOutlier(cfg: BayesianConfig, price: Double): Boolean {
        // A null threshold turns outlier checks off, and here z is not clamped.
        val threshold = cfg.outlierZThreshold ?: return false
        val z = (ln(price.coerceAtLeast(1e-12)) - mu) / sigma()
        return (z > threshold) || (z < -threshold)
    }

    companion object {
        const val Z_CLAMP = 10.0
        const val SIGMA_MIN = 0.05
        const val SIGMA_MAX = 3.0
        const val MAX_POSTERIOR_STEP = 1.0
        // Lower bound on the prior standard deviations.
        const val PRIOR_STD_MIN = 0.3

        fun seeded(mu: Double, sigma: Double, nObs: Int): HybridBayesianMode {
            // Sigma 5 becomes 3.0 for both sigma and prior std; sigma 0.1 stays 0.1 but its prior
            // std is raised to 0.3.
            val clampedSigma = sigma.coerceIn(SIGMA_MIN, SIGMA_MAX)
            val logSigma = ln(clampedSigma)
            return HybridBayesianMode(
                mu = mu,
                logSigma = logSigma,
                nObs = nObs,
                muPrior = mu,
                muPriorStd = max(clampedSigma, PRIOR_STD_MIN),
                sigmaPrior = clampedSigma,
                sigmaPriorStd = max(clampedSigma, PRIOR_STD_MIN)
            )
        }

        /** Fits initial (mu, sigma) from observed fill prices and an EMA price. */
        fun fromSamples(fillPrices: List<Double>, emaPrice: Double): HybridBayesianMode {
            val mu0 = ln(emaPrice.coerceAtLeast(1e-12))
            // This is the population std of log prices: prices 1 and e give logs 0 and 1, mean
            // 0.5, std 0.5. Fewer than two prices give 0.5.
            val sigma0 = if (fillPrices.size > 1) {
                val logP = fillPrices.map { ln(it.coerceAtLeast(1e-12)) }
                val mean = logP.sum() / logP.size
                val variance = logP.sumOf { (it - mean) * (it - mean) } / logP.size
                sqrt(variance).coerceAtLeast(0.1)
            } else {
                0.5
            }
            return seeded(mu0, sigma0, 0)
        }
    }
}
