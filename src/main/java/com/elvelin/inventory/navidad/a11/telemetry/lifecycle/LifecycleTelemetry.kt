package com.elvelin.inventory.navidad.a11.telemetry.lifecycle

import com.elvelin.inventory.navidad.a11.config.A11ConfigParser
import com.elvelin.inventory.navidad.a11.telemetry.logger.getInternalTelemetry
import com.elvelin.inventory.navidad.a11.telemetry.payload.LifecycleEventDataPayload
import timber.log.Timber

/**
 * One step in the life of an ad: an API call or callback (api-), the engine's work (int-) or an
 * adapter's event (adp-). [durationMillis] is the time from show to the end of the full-screen ad.
 */
data class LifecycleEvent(
    val eventId: String,
    val adUnit: String,
    val adapterType: String? = null,
    val adCallId: String? = null,
    val failReason: String? = null,
    val adInfoData: LifecycleAdInfoPayload? = null,
    val eventData: LifecycleEventDataPayload? = null,
    val durationMillis: Long? = null,
    val isImmersiveAd: Boolean = false,
)

/** The ad an event is about: where it came from and, once paid, what it earned. */
data class LifecycleAdInfoPayload(
    val network: String?,
    val placement: String?,
    val revenue: Double?,
    val currency: String?,
    val valuationMethod: String?,
)

/** Takes the lifecycle events of the ad units and adapters, from any thread. */
interface LifecycleTelemetryService {
    fun emit(event: LifecycleEvent)
}

/**
 * Writes each event, as JSON, to the internal telemetry log; ids outside [LifecycleEventIds.ALL]
 * are flagged.
 */
class LifecycleTelemetryServiceImpl : LifecycleTelemetryService {
    private val adapter = A11ConfigParser.moshi.adapter(LifecycleEvent::class.java)

    override fun emit(event: LifecycleEvent) {
        val log = Timber.getInternalTelemetry()
        val json = adapter.toJson(event)
        if (event.eventId in LifecycleEventIds.ALL) log.d("[Lifecycle] $json") else log.w("[Lifecycle] unknown event id: $json")
    }
}
