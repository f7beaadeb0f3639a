package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import com.elvelin.inventory.navidad.core.pricediscovery.AdCall
import java.math.BigDecimal
import kotlin.time.Duration

/**
 * Configuration for the [AdCacher].
 *
 * @param adCalls set of [AdCall]s to make. Must not be empty, and every [AdCall.loadTimeout]
 * must be positive.
 * @param maxConcurrentAdCalls maximum number of concurrent ad calls. Must be at least 1.
 * Defaults to `1`.
 * @param adCacheCapacity maximum number of ads to cache. Capped at the size of [adCalls] and
 * never below zero. Defaults to `1`.
 * @param timeoutGrace grace is added on top of [AdCall.loadTimeout] to be safe when some loads
 * time out. See [timeoutGraceSigma] for an optional adaptive override. Defaults to zero.
 * @param timeoutGraceSigma when non-null, overrides [timeoutGrace] with an adaptive value
 * computed from observed ad-call cycle durations. `null` keeps the static default.
 * Defaults to `null`.
 * @param timeoutGraceEmaFactor when non-null, time out grace is computed from an exponential
 * moving average of ad-call cycle durations scaled by this factor, instead of [timeoutGrace] or
 * the sigma rule. `null` keeps the static default. Defaults to `null`.
 * @param timeoutGraceEmaAlpha smoothing coefficient for the duration EMA, between `0.0` and `1.0`.
 * Lower values weight history more and absorb outliers. Defaults to `0.3`.
 * @param timeoutGraceEmaMax with [timeoutGraceEmaFactor], caps the learned grace. When null no
 * extra cap is applied. Defaults to `null`.
 * @param notificationTimeout maximum time to wait for a listener to consume the last
 * cycle before treating it as timed out. Defaults to `null`.
 * @param noFill configuration for no-fill strategies. Determines how the cycle reacts to
 * no-fill events from [com.elvelin.inventory.navidad.core.adapters.AdAdapter]s.
 * @param minSettingFloorPriceThreshold minimum threshold for setting the floor price based
 * on the best price from a cycle. Must be zero or greater. `null` disables the minimum threshold.
 * @param updateOn [PriceDiscoveryUpdateOn] controlling event-driven price updates. `NO_FILL`
 * listens to no-fill events for instantaneous price drops. `IMPRESSION` listens to impressions for
 * an aggressive price discovery. `BOTH` applies both strategies simultaneously.
 * Defaults to [PriceDiscoveryUpdateOn.BOTH].
 * @param ecpmUpdateCap upper bound on a reported impression eCPM before it may drive an
 * auto price update, resolved through [EcpmUpdateCap].
 */
class CacherConfiguration(
    val adCalls: List<AdCall>,
    val maxConcurrentAdCalls: Int = 1,
    val timeoutGrace: Duration = Duration.ZERO,
    val timeoutGraceSigma: Double? = null,
    val timeoutGraceEmaFactor: Double? = null,
    val timeoutGraceEmaAlpha: Double = 0.3,
    val timeoutGraceEmaMax: Duration? = null,
    val notificationTimeout: Duration? = null,
    adCacheCapacity: Int = 1,
    val noFill: NoFillConfig = NoFillConfig(),
    val minSettingFloorPriceThreshold: BigDecimal? = null,
    val updateOn: PriceDiscoveryUpdateOn = PriceDiscoveryUpdateOn.BOTH,
    ecpmUpdateCap: BigDecimal? = null,
    val externalLoss: ExternalLossConfig = ExternalLossConfig(),
    val floorLoss: FloorLossConfig = FloorLossConfig(),
) {
    /**
     * Clamped to [0, adCalls.size]: a requested 5 with 3 ad calls gives 3, and -2 gives 0. It is
     * computed before init runs, so an empty adCalls briefly yields 0 here before being rejected.
     */
    val adCacheCapacity: Int = adCacheCapacity.coerceAtMost(adCalls.size).coerceAtLeast(0)

    /** Resolved impression eCPM cap, see [EcpmUpdateCap]. */
    val ecpmUpdateCap: BigDecimal? = EcpmUpdateCap.resolve(ecpmUpdateCap)

    /**
     * Init runs after the two properties above but before minFreeCacheSlots and
     * externalLossFloorFactor. Those resolvers, and their logging, therefore only run once the
     * config has passed these checks.
     */
    init {
        // An empty list would also have clamped adCacheCapacity to 0.
        require(adCalls.isNotEmpty()) { "adCalls must not be empty" }
        require(maxConcurrentAdCalls >= 1) { "maxConcurrentAdCalls must be >= 1" }
        // Zero and negative timeouts are rejected, because grace is only ever added on top of this
        // value.
        require(adCalls.all { it.loadTimeout > Duration.ZERO }) {
            "all adCalls must have loadTimeout > 0"
        }
        // signum() ignores scale, so 0.00 passes like 0. A null threshold skips the check and
        // means no minimum.
        require(minSettingFloorPriceThreshold == null || minSettingFloorPriceThreshold.signum() >= 0) {
            "minSettingFloorPriceThreshold must be >= 0"
        }
    }

    /** Free-slot target derived from [externalLoss] and the resolved [adCacheCapacity]. */
    val minFreeCacheSlots: Int = externalLoss.resolveMinFreeCacheSlots(this.adCacheCapacity)

    /** Multiplier from [externalLoss], guaranteed to be a usable positive factor. */
    val externalLossFloorFactor: Double = externalLoss.resolveFloorFactor()
}
