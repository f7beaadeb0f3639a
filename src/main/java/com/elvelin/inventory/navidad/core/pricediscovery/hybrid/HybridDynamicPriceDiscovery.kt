/*
 * Hands out floor prices for dynamic ad calls and learns from each fill or no-fill, keeping a list
 * of pending candidate floors that `next()` consumes from its end. `update()` sends outcomes
 * through `updateState`, which moves the EMA bounds, optionally steps the Bayesian posterior,
 * persists the result per ad unit and marks the list dirty so the next `next()` rebuilds it from
 * `activeFloors()`. EMA mode collects fills and, once `nFillsSwitch` is reached, seeds a Bayesian
 * model from them. A penalty-box trip or an outlier fill drops that model and returns to EMA mode.
 * The public entry points hold one lock, and the internal helpers assume their caller already
 * holds it.
 */
package com.elvelin.inventory.navidad.core.pricediscovery.hybrid

import com.elvelin.inventory.navidad.core.pricediscovery.AdCall
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallOutputExt
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallResult
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallType
import com.elvelin.inventory.navidad.core.pricediscovery.PenaltyBox
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscovery
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscoveryContext
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscoveryStateStore
import com.elvelin.inventory.navidad.core.pricediscovery.toLogString
import com.elvelin.inventory.navidad.core.yieldoptimizer.YoLog
import java.math.BigDecimal
import kotlin.math.exp
import kotlin.math.max

/**
 * Hybrid price discovery that starts in EMA mode and switches to Bayesian
 * mode after [nFillsSwitch] fills; a penalty box trip reverts it to EMA mode.
 *
 * EMA state and, when enabled, the Bayesian posterior are persisted per ad unit
 * in the [PriceDiscoveryStateStore].
 */
class HybridDynamicPriceDiscovery(
    coldMode: ColdModeBehavior,
    price: Double,
    emaAlpha: Double,
    adjustment: Double,
    nFloors: Int,
    safeFloorPercent: Double,
    nFillsSwitch: Int?,
    targetFillRates: List<Double>? = null,
    learningRate: Double,
    priorStrength: Double,
    outlierZThreshold: Double?,
    /**
     * Learning gate: fills below this threshold neither advance the fill
     * counter nor enter [fillPrices], and no-fills below it are ignored.
     */
    minLearnThreshold: Double = DEFAULT_MIN_LEARN_THRESHOLD,
    /**
     * Floor on every emitted dynamic price. 0.0 (default) leaves the floors as
     * computed. The value is also passed to the floor computations of both modes,
     * and `next()` raises its emitted price to at least [minPrice].
     */
    minPrice: Double = 0.0,
    /**
     * Forwarded to [HybridEmaMode]. Controls how the EMA reacts to no-fills.
     * Must be in [0, 1].
     */
    emaNoFillTolerance: Double = DEFAULT_EMA_NO_FILL_TOLERANCE,
    /**
     * Bayesian learning-rate decay. Must be ≥ 0.
     */
    learningRateDecay: Double = DEFAULT_LEARNING_RATE_DECAY,
    adUnitId: String,
    stateStore: PriceDiscoveryStateStore,
) : PriceDiscovery {
    /**
     * Chooses which floor generator `activeFloors()` uses; the code sets BAYESIAN only together
     * with a non-null `bayesian`.
     */
    enum class HybridMode { EMA, BAYESIAN }

    enum class ColdModeBehavior {
        DEFAULT,
        ZERO_FIRST,
        SAFE_ZERO,
        EMA_SAFE_ZERO,
        ;

        companion object {
            /**
             * Matches the exact backend names only; null, unknown or differently cased strings all
             * fall back to DEFAULT.
             */
            fun fromBackendValue(value: String?): ColdModeBehavior = when (value) {
                "ZERO_FIRST" -> ZERO_FIRST
                "SAFE_ZERO" -> SAFE_ZERO
                "EMA_SAFE_ZERO" -> EMA_SAFE_ZERO
                else -> DEFAULT
            }
        }
    }

    /**
     * Guards every mutable field below; `update`, `next`, `clearState` and `makeEventData`
     * synchronize on it.
     */
    private val lock = Any()
    private val initialPrice: Double
    private val coldMode: ColdModeBehavior
    private val nFillsSwitch: Int?
    internal val minLearnThreshold: Double
    internal val minPrice: Double
    internal val ema: HybridEmaMode
    /**
     * Immutable settings passed to every HybridBayesianMode call, including the effective target
     * fill rates.
     */
    internal val bayesianCfg: BayesianConfig

    private val stateStore: PriceDiscoveryStateStore
    /**
     * Store keys derived from `adUnitId`, so each ad unit keeps separate persisted state in a
     * shared store.
     */
    private val modeKey: String
    private val emaPriceKey: String
    private val highestFloorKey: String
    private val muKey: String
    private val logSigmaKey: String
    private val nObsKey: String

    // Mutable mode-change state.
    internal var mode: HybridMode = HybridMode.EMA
    /**
     * Set and cleared together with `mode`: restore and `enterBayesian` set both, while
     * `revertToEma` and `clearState` clear both, so it is non-null exactly in BAYESIAN mode.
     */
    internal var bayesian: HybridBayesianMode? = null
    /**
     * Replaced on every mode change so that history from one mode cannot trip the next; its state
     * is only acted on in BAYESIAN mode.
     */
    private var penaltyBox: PenaltyBox = PenaltyBox(isBestAdjustment = false)
    /**
     * Learned fills in the current mode, reset to 0 on every switch; in EMA mode it is compared
     * against `nFillsSwitch`.
     */
    internal var fillsInMode: Int = 0
    /**
     * After `revertToEma` this can hold one entry more than `fillsInMode`, so the Bayesian seed
     * may contain `nFillsSwitch + 1` samples.
     */
    internal var fillPrices: MutableList<Double> = mutableListOf()
    /**
     * While true, `nextInternal` neither trims by the external floor nor rebuilds, so the cold
     * list is served as set.
     */
    private var isCold = false
    /**
     * Last external floor seen by `adjustForExternalFloor`; null until the first call and after
     * `clearState`.
     */
    private var previousFloorPrice: Double? = null
    internal var dirty = false

    /**
     * Pending candidate floors; each successful `next()` removes and uses the last entry.
     */
    internal var prices: MutableList<Double>
    /**
     * Number of prices emitted since construction or `clearState`, reported as `nC`.
     */
    private var calls = 0

    init {
        require(price > 0) { "price must be > 0" }
        require(emaAlpha in 0.0..1.0) { "emaAlpha must be in [0, 1]" }
        require(safeFloorPercent in 0.0..1.0) { "safeFloorPercent must be in [0, 1]" }
        require(adjustment > 0 && adjustment <= 1) { "adjustment must be in (0, 1]" }
        // EMA mode is built with `nFloors - 1` floors, and `contextData` adds the 1 back.
        require(nFloors > 2) { "nFloors must be > 2" }
        if (nFillsSwitch != null) {
            require(nFillsSwitch > 0) { "nFills must be > 0" }
        }
        require(minLearnThreshold.isFinite() && minLearnThreshold >= 0) {
            "minLearnThreshold must be finite and >= 0, got $minLearnThreshold"
        }
        require(minPrice.isFinite() && minPrice >= 0) {
            "minPrice must be finite and >= 0, got $minPrice"
        }
        require(emaNoFillTolerance in 0.0..1.0) {
            "emaNoFillTolerance must be in [0, 1], got $emaNoFillTolerance"
        }
        require(learningRateDecay.isFinite() && learningRateDecay >= 0) {
            "learningRateDecay must be finite and >= 0, got $learningRateDecay"
        }

        // Without explicit rates, `nFloors - 1` rates are generated between 0.1 and 0.9, one per
        // Bayesian target floor.
        val effectiveTargetFillRates: List<Double> = targetFillRates ?: NormalMath.linspace(0.1, 0.9, nFloors - 1)
        // Checked after the default is chosen, so only an explicitly passed list is held to the
        // size rule.
        require(targetFillRates == null || targetFillRates.size == nFloors - 1) {
            "targetFillRates must have nFloors - 1 entries"
        }
        require(effectiveTargetFillRates.all { it > 0.0 && it < 1.0 }) {
            "targetFillRates must all be in (0, 1)"
        }

        this.initialPrice = price
        this.coldMode = coldMode
        this.nFillsSwitch = nFillsSwitch
        this.minLearnThreshold = minLearnThreshold
        this.minPrice = minPrice
        this.stateStore = stateStore
        this.modeKey = PriceDiscoveryStateStore.hybridModeKey(adUnitId)
        this.emaPriceKey = PriceDiscoveryStateStore.hybridEmaPriceKey(adUnitId)
        this.highestFloorKey = PriceDiscoveryStateStore.hybridHighestFloorKey(adUnitId)
        this.muKey = PriceDiscoveryStateStore.hybridMuKey(adUnitId)
        this.logSigmaKey = PriceDiscoveryStateStore.hybridLogSigmaKey(adUnitId)
        this.nObsKey = PriceDiscoveryStateStore.hybridNObsKey(adUnitId)

        // Starts `highestFloor` one adjustment above the price, e.g. price 2.0 and adjustment 0.5
        // give 3.0; `clearState` repeats this reset.
        this.ema = HybridEmaMode(
            emaAlpha = emaAlpha,
            adjustment = adjustment,
            safeFloorPercent = safeFloorPercent,
            noFillTolerance = emaNoFillTolerance,
            nFloors = nFloors - 1,
            emaPrice = price,
            highestFloor = price * (1.0 + adjustment),
        )
        this.bayesianCfg = BayesianConfig(
            targetFillRates = effectiveTargetFillRates,
            learningRate = learningRate,
            learningRateDecay = learningRateDecay,
            priorStrength = priorStrength,
            safeFloorPercent = safeFloorPercent,
            emaAlpha = emaAlpha,
            outlierZThreshold = outlierZThreshold,
        )

        this.prices = mutableListOf()
        // Restoring before `recompute` makes the first list reflect the persisted EMA and, when
        // present, the Bayesian state.
        restorePersistedState()
        recompute()
        logInternal("init: adUnitId=$adUnitId, context=${contextData()}")
    }

    override fun update(adCallId: String, requestedPrice: BigDecimal, result: AdCallResult) {
        synchronized(lock) {
            logInternal("update: adCallID=$adCallId, requestedPrice=${requestedPrice.toLogString()}, result=$result")
            val filled = result is AdCallResult.Fill
            // A Fill without a price yields null here, which `updateState` treats as a fill with
            // no clearing price.
            val filledPrice = (result as? AdCallResult.Fill)?.price?.toDouble()
            val requestedPriceD = requestedPrice.toDouble()
            // Non-finite values are dropped as a whole, so `updateState` never meets them.
            if (!requestedPriceD.isFinite() || (filledPrice != null && !filledPrice.isFinite())) {
                logInternalE("update: non-finite price ignored, requested=$requestedPriceD, price=$filledPrice")
                return
            }
            updateState(requestedPriceD, filled, filledPrice)
            logInternal("update: context=${contextData()}")
        }
    }

    override fun next(context: PriceDiscoveryContext, floorPrice: BigDecimal): Pair<AdCall, BigDecimal>? {
        return synchronized(lock) {
            val floorPriceD = floorPrice.toDouble()
            if (!floorPriceD.isFinite()) {
                logInternalE("next: non-finite floorPrice=$floorPriceD, no call made")
                return@synchronized null
            }
            // Entered on every `next()` call that finds no active calls, not only the first; each
            // entry rebuilds the cold list.
            if (!context.anyActiveCalls() && coldMode != ColdModeBehavior.DEFAULT) {
                enterColdMode()
            }
            // Once the cold list is used up, cold mode ends and normal floor trimming and
            // rebuilding resume on this call.
            if (isCold && prices.isEmpty()) {
                isCold = false
            }
            nextInternal(context, floorPriceD)
        }
    }

    /**
     * Returns to the state just after construction with nothing persisted: EMA mode, initial EMA
     * values, no samples, and all six store keys removed.
     */
    override fun clearState() {
        synchronized(lock) {
            logInternal("clearState")
            mode = HybridMode.EMA
            bayesian = null
            penaltyBox = PenaltyBox(isBestAdjustment = false)
            fillsInMode = 0
            fillPrices = mutableListOf()
            ema.emaPrice = initialPrice
            ema.highestFloor = initialPrice * (1.0 + ema.adjustment)
            isCold = false
            previousFloorPrice = null
            dirty = false
            calls = 0

            removePersistedState()
            recompute()
        }
    }

    /**
     * `outputExt` is ignored; the payload is only the current context snapshot.
     */
    override fun makeEventData(outputExt: AdCallOutputExt?): Map<String, Any?> = synchronized(lock) { contextData() }

    /**
     * Single source of the context payload used by the logs and [makeEventData].
     * Keys keep their order, and `null` values are kept as explicit entries.
     */
    private fun contextData(): Map<String, Any?> {
        // LinkedHashMap keeps keys in insertion order, so the payload layout is stable.
        val map = LinkedHashMap<String, Any?>()
        map["v"] = CONTEXT_VERSION
        map["t"] = "hybrid"
        map["iP"] = initialPrice
        map["cM"] = coldMode.name
        // EMA mode (shared between the EMA-only and post-switch modes).
        map["eA"] = ema.emaAlpha
        map["a"] = ema.adjustment
        // Adds back the 1 subtracted when building the EMA mode, reporting the constructor's
        // `nFloors`.
        map["fC"] = ema.nFloors + 1
        map["sFP"] = ema.safeFloorPercent
        map["fTS"] = nFillsSwitch
        map["tFRs"] = bayesianCfg.targetFillRates
        map["lR"] = bayesianCfg.learningRate
        map["lRD"] = bayesianCfg.learningRateDecay
        map["pS"] = bayesianCfg.priorStrength
        map["oZT"] = bayesianCfg.outlierZThreshold
        map["mLT"] = minLearnThreshold
        map["mP"] = minPrice
        map["eNFT"] = ema.noFillTolerance
        map["m"] = if (mode == HybridMode.BAYESIAN) MODE_BAYESIAN else MODE_EMA
        map["nC"] = calls
        map["fIM"] = fillsInMode
        map["eP"] = ema.emaPrice
        map["hF"] = ema.highestFloor
        map["fPs"] = fillPrices.toList()
        // Bayesian posterior + prior; null while not in Bayesian mode.
        val bayesianState = bayesian
        map["mu"] = bayesianState?.mu
        map["lS"] = bayesianState?.logSigma
        map["sg"] = bayesianState?.sigma()
        map["muP"] = bayesianState?.muPrior
        map["muPS"] = bayesianState?.muPriorStd
        map["sgP"] = bayesianState?.sigmaPrior
        map["sgPS"] = bayesianState?.sigmaPriorStd
        map["nO"] = bayesianState?.nObs
        return map
    }

    /**
     * Each EMA value is restored on its own and keeps its constructor value when missing or
     * non-finite. The Bayesian posterior is restored only when `nFillsSwitch` is set, the stored
     * mode is bayesian, and both mu and logSigma are finite; otherwise the instance stays in EMA
     * mode.
     */
    private fun restorePersistedState() {
        val storedEmaPrice = stateStore.getBigDecimal(emaPriceKey)?.toDouble()
        val storedHighestFloor = stateStore.getBigDecimal(highestFloorKey)?.toDouble()
        if (storedEmaPrice != null && storedEmaPrice.isFinite()) {
            ema.emaPrice = storedEmaPrice
        }
        if (storedHighestFloor != null && storedHighestFloor.isFinite()) {
            ema.highestFloor = storedHighestFloor
        }
        if (nFillsSwitch == null) return
        if (stateStore.getString(modeKey) != MODE_BAYESIAN) return

        val mu = stateStore.getBigDecimal(muKey)?.toDouble()
        val logSigma = stateStore.getBigDecimal(logSigmaKey)?.toDouble()
        // A missing observation count restores as 0.
        val nObs = stateStore.getBigDecimal(nObsKey)?.toInt() ?: 0
        if (mu != null && mu.isFinite() && logSigma != null && logSigma.isFinite()) {
            // Sigma is stored in log form, e.g. a stored logSigma of 0 gives sigma 1.
            bayesian = HybridBayesianMode.seeded(mu = mu, sigma = exp(logSigma), nObs = nObs)
            mode = HybridMode.BAYESIAN
        }
    }

    /**
     * Always writes the EMA values. In Bayesian mode it also writes the mode and posterior; in EMA
     * mode with switching enabled it writes the EMA mode and removes the posterior keys so a
     * restart cannot restore a dropped model. Without `nFillsSwitch` the mode key is left
     * untouched.
     */
    private fun persistState() {
        stateStore.putBigDecimal(emaPriceKey, BigDecimal.valueOf(ema.emaPrice))
        stateStore.putBigDecimal(highestFloorKey, BigDecimal.valueOf(ema.highestFloor))
        val bayesianState = bayesian
        if (bayesianState != null) {
            stateStore.putString(modeKey, MODE_BAYESIAN)
            stateStore.putBigDecimal(muKey, BigDecimal.valueOf(bayesianState.mu))
            stateStore.putBigDecimal(logSigmaKey, BigDecimal.valueOf(bayesianState.logSigma))
            stateStore.putBigDecimal(nObsKey, BigDecimal.valueOf(bayesianState.nObs.toLong()))
            return
        }
        if (nFillsSwitch != null) {
            stateStore.putString(modeKey, MODE_EMA)
            stateStore.remove(muKey)
            stateStore.remove(logSigmaKey)
            stateStore.remove(nObsKey)
        }
    }

    private fun removePersistedState() {
        stateStore.remove(modeKey)
        stateStore.remove(emaPriceKey)
        stateStore.remove(highestFloorKey)
        stateStore.remove(muKey)
        stateStore.remove(logSigmaKey)
        stateStore.remove(nObsKey)
    }

    internal fun activeFloors(): List<Double> = when (mode) {
        HybridMode.BAYESIAN -> (bayesian ?: error("Bayesian mode implies bayesian != null"))
            .getFloors(bayesianCfg, minPrice)
        HybridMode.EMA -> ema.getFloors(minPrice)
    }

    private fun recompute() {
        prices = activeFloors().toMutableList()
    }

    /**
     * Rebuilds only when marked dirty, so learned changes take effect at the next `next()`, not
     * inside `update()`.
     */
    internal fun ensurePrices() {
        if (!dirty) return
        recompute()
        dirty = false
    }

    /**
     * The first call only records the floor and forces a rebuild. Later, a changed floor drops
     * entries below it without rebuilding, e.g. [1.0, 2.0, 3.0] with a new floor of 2.5 leaves
     * [3.0]; an unchanged floor does nothing.
     */
    internal fun adjustForExternalFloor(floorPrice: Double) {
        require(floorPrice.isFinite()) { "floorPrice must be finite, got $floorPrice" }
        val previous = previousFloorPrice
        if (previous == null) {
            previousFloorPrice = floorPrice
            dirty = true
            return
        }
        if (previous != floorPrice) {
            logInternal("adjustForExternalFloor: floorPrice $previous -> $floorPrice, trimming prices below new floor")
            previousFloorPrice = floorPrice
            prices.removeAll { it < floorPrice }
        }
    }

    internal fun updateState(requestedPrice: Double, filled: Boolean, price: Double?) {
        require(requestedPrice.isFinite()) { "requestedPrice must be finite, got $requestedPrice" }
        if (price != null) require(price.isFinite()) { "price must be finite, got $price" }

        // No-fills below `minLearnThreshold` are dropped before they reach the
        // penalty box, the EMA or the Bayesian state.
        if (!filled && requestedPrice < minLearnThreshold) {
            logInternal("updateState: no-fill at $requestedPrice below minLearnThreshold=$minLearnThreshold, ignored")
            return
        }

        // The outcome is recorded before the trip check, so the current result itself can trip the
        // box.
        penaltyBox.record(BigDecimal.valueOf(requestedPrice), if (filled) AdCallResult.Fill(price?.toBigDecimal()) else AdCallResult.NoFill)
        val shouldSwitchToEma = mode == HybridMode.BAYESIAN && penaltyBox.isActive()
        val learnsInBayesian = mode == HybridMode.BAYESIAN && !shouldSwitchToEma
        // A priced fill learns the higher of the two prices, e.g. requested 1.5 and filled at 1.2
        // gives 1.5. A no-fill learns the requested price, and an unpriced fill in EMA mode learns
        // nothing.
        val valueToLearn: Double? = when {
            filled && price != null -> max(price, requestedPrice)
            // A fill without a clearing price is only learned in Bayesian mode.
            filled && learnsInBayesian -> requestedPrice
            filled -> null
            else -> requestedPrice
        }

        // On a trip, the EMA bounds still take the value, and only a fill is carried into EMA mode
        // as its first sample; the list is rebuilt from EMA floors on the next call.
        if (shouldSwitchToEma) {
            logInternal("updateState: penalty box tripped, reverting to EMA")
            valueToLearn?.let { ema.updateBounds(it, filled) }
            revertToEma(valueToLearn.takeIf { filled })
            dirty = true
            persistState()
            return
        }

        // An unpriced fill in EMA mode returns here, so nothing is updated or persisted.
        val learned = valueToLearn ?: return
        ema.updateBounds(learned, filled)
        if (filled) {
            onFill(learned, requestedPrice)
        } else if (mode == HybridMode.BAYESIAN) {
            posteriorStep(requestedPrice, filled = false)
            checkNotNull(bayesian).updatePriorFromFloor(bayesianCfg, requestedPrice)
        }
        // Only fills mark the list stale; after a no-fill the current list keeps being served
        // until it empties or the external floor changes.
        if (filled) dirty = true
        persistState()
    }

    internal fun posteriorStep(price: Double, filled: Boolean) {
        (bayesian ?: error("Bayesian mode implies bayesian != null"))
            .updatePosterior(bayesianCfg, price = price, filled = filled)
    }

    /**
     * `value` is the learned price and `floorPrice` is the requested price from `updateState`.
     */
    private fun onFill(value: Double, floorPrice: Double) {
        when (mode) {
            HybridMode.BAYESIAN -> {
                fillsInMode += 1
                // The outlier check runs before the posterior update, so an outlier is never
                // learned into the posterior; the count just incremented is reset by
                // `revertToEma`.
                if (checkNotNull(bayesian).isOutlier(bayesianCfg, price = value)) {
                    revertToEma(pushedPrice = value)
                    return
                }
                posteriorStep(value, filled = true)
                // Skip the prior update for sub-threshold floors; the posterior
                // above is still updated.
                if (floorPrice >= minLearnThreshold) {
                    checkNotNull(bayesian).updatePriorFromFloor(bayesianCfg, floorPrice = floorPrice)
                }
            }
            HybridMode.EMA -> {
                // Sub-threshold fills must not advance `fillsInMode`
                // nor append to `fillPrices`.
                if (value < minLearnThreshold) return
                fillsInMode += 1
                // Both the fills buffer and the switch decision are gated behind
                // the opt-in `nFillsSwitch`. Without it we stay in pure EMA.
                if (nFillsSwitch != null) {
                    fillPrices.add(value)
                    // The equality check fires once per EMA period because `enterBayesian` resets
                    // the count, e.g. with `nFillsSwitch` 3 the third qualifying fill switches
                    // modes.
                    if (fillsInMode == nFillsSwitch) {
                        enterBayesian()
                    }
                }
            }
        }
    }

    /**
     * Seeds the model from the collected fills and the current EMA price, then clears the sample
     * buffers and starts a fresh penalty box for the new mode.
     */
    private fun enterBayesian() {
        logInternal("enterBayesian")
        bayesian = HybridBayesianMode.fromSamples(fillPrices, emaPrice = ema.emaPrice)
        mode = HybridMode.BAYESIAN
        fillPrices.clear()
        fillsInMode = 0
        penaltyBox = PenaltyBox(isBestAdjustment = false)
    }

    /**
     * Keeps the EMA values as they are; only the Bayesian model, the counters and the penalty box
     * are reset.
     */
    private fun revertToEma(pushedPrice: Double?) {
        logInternal("revertToEma: value=$pushedPrice")
        // Drop the Bayesian state but keep the pushed value as the first EMA-mode
        // sample. Sub-threshold values are dropped per the `minLearnThreshold` gate.
        bayesian = null
        mode = HybridMode.EMA
        fillPrices = if (pushedPrice != null && pushedPrice >= minLearnThreshold) {
            mutableListOf(pushedPrice)
        } else {
            mutableListOf()
        }
        fillsInMode = 0
        penaltyBox = PenaltyBox(isBestAdjustment = false)
    }

    /**
     * Since entries are served from the end, SAFE_ZERO serves the first active floor and then
     * `minPrice`, while EMA_SAFE_ZERO serves the second-to-last floor, the first floor and then
     * `minPrice`. ZERO_FIRST serves only `minPrice`. `nextInternal` still raises each emitted
     * value to the external floor and the cached price.
     */
    private fun enterColdMode() {
        logInternal("entering cold mode")
        isCold = true
        dirty = false
        when (coldMode) {
            ColdModeBehavior.ZERO_FIRST -> prices = mutableListOf(minPrice)
            ColdModeBehavior.SAFE_ZERO -> {
                dirty = true
                ensurePrices()
                prices = mutableListOf(minPrice, prices[0])
            }
            ColdModeBehavior.EMA_SAFE_ZERO -> {
                dirty = true
                ensurePrices()
                val second = prices[prices.lastIndex - 1]
                prices = mutableListOf(minPrice, prices[0], second)
            }
            // `next()` does not enter cold mode for DEFAULT, and this branch keeps `isCold` false
            // if it is reached.
            ColdModeBehavior.DEFAULT -> isCold = false
        }
        logInternal("enterColdMode: $coldMode -> prices=$prices")
    }

    private fun nextInternal(context: PriceDiscoveryContext, floorPrice: Double): Pair<AdCall, BigDecimal>? {
        if (!isCold) {
            adjustForExternalFloor(floorPrice)
            ensurePrices()
        }
        // An empty list, whether consumed or trimmed, is rebuilt at once, so
        // `prices[prices.lastIndex]` below always has an entry to read.
        if (prices.isEmpty()) {
            logInternal("next: prices empty, resetting")
            dirty = true
            ensurePrices()
        }
        // Read before the call checks but removed only after them, so a missing or non-dynamic
        // call leaves the list unchanged.
        val price = prices[prices.lastIndex]
        val call = context.randomAdCall
        if (call == null) {
            logInternal("next: no ad call in pool")
            return null
        }
        if (call.callType !is AdCallType.Dynamic) {
            logInternalE("next: ${call.callType} calls not supported, adCallID=${call.id}")
            return null
        }
        // The emitted price is the largest of the candidate, the external floor, `minPrice` and
        // any cached price, e.g. candidate 0.8, floor 1.0, minPrice 0.5 and cached 1.2 give 1.2.
        var effectivePrice = max(price, floorPrice)
        // Never emit below the configured minimum price.
        effectivePrice = max(effectivePrice, minPrice)
        context.highestCachedPrice?.let { effectivePrice = max(effectivePrice, it.toDouble()) }
        prices.removeAt(prices.lastIndex)
        calls += 1
        return call to BigDecimal.valueOf(effectivePrice)
    }

    private fun logInternal(message: String) {
        YoLog.d("HybridDynamicPriceDiscovery", message)
    }

    private fun logInternalE(message: String) {
        YoLog.e("HybridDynamicPriceDiscovery", message)
    }

    companion object {
        /** Default minimum learn threshold. */
        const val DEFAULT_MIN_LEARN_THRESHOLD: Double = 0.1

        /** Default tolerance of the EMA on no-fills. */
        const val DEFAULT_EMA_NO_FILL_TOLERANCE: Double = 0.3

        /** Default Bayesian learning-rate decay. */
        const val DEFAULT_LEARNING_RATE_DECAY: Double = 0.01

        /**
         * Reported as `v` at the head of every context payload.
         */
        private const val CONTEXT_VERSION = "1.0.0"
        /**
         * Written under `modeKey` and reported as `m`; `restorePersistedState` compares stored
         * values against MODE_BAYESIAN.
         */
        private const val MODE_EMA = "ema"
        private const val MODE_BAYESIAN = "bayesian"
    }
}
