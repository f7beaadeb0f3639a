package com.elvelin.inventory.navidad.a11.telemetry

import androidx.annotation.VisibleForTesting
import androidx.lifecycle.Lifecycle
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.navidad.a11.config.A11ConfigService
import com.elvelin.inventory.navidad.a11.config.network.A11ConfigFetcher
import com.elvelin.inventory.navidad.a11.telemetry.crypto.JweEncryptor
import com.elvelin.inventory.navidad.a11.telemetry.delivery.TelemetryDeliveryQueue
import com.elvelin.inventory.navidad.a11.telemetry.heartbeat.UtcDayTracker
import com.elvelin.inventory.navidad.a11.telemetry.logger.getInternalTelemetry
import com.elvelin.inventory.navidad.a11.telemetry.payload.FailurePayloadBuilder
import com.elvelin.inventory.navidad.a11.telemetry.payload.InitPayloadBuilder
import com.elvelin.inventory.navidad.core.common.AppLifecycleProvider
import com.elvelin.inventory.navidad.di.annotation.DefaultCoroutineScope
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import timber.log.Timber

internal class A11TelemetryServiceImpl @Inject constructor(
    @param:DefaultCoroutineScope private val scope: CoroutineScope,
    private val configService: A11ConfigService,
    private val configFetcher: A11ConfigFetcher,
    private val initPayloadBuilder: InitPayloadBuilder,
    private val failurePayloadBuilder: FailurePayloadBuilder,
    private val encryptor: JweEncryptor,
    private val queue: TelemetryDeliveryQueue,
    private val appLifecycleProvider: AppLifecycleProvider,
    private val dayTracker: UtcDayTracker,
) : A11TelemetryService {

    private var initJob: Job? = null
    private var failureObserverJob: Job? = null
    private var failureJob: Job? = null
    private var heartbeatObserverJob: Job? = null

    /**
     * `true` from [onSdkInit] until the init event has settled; heartbeats are skipped meanwhile.
     */
    private var isInitEventPending = false

    /** Replaceable clock used by heartbeat day-tracking; override to ensure deterministic tests. */
    @VisibleForTesting
    internal var nowMs: () -> Long = { System.currentTimeMillis() }

    @Synchronized
    override fun onSdkInit() {
        logInternal("onSdkInit() - init event triggered")
        // Cancels the previous cycle's jobs before new ones are stored; the monitor is reentrant,
        // so the nested synchronized call is allowed.
        reset()
        isInitEventPending = true

        initJob = scope.launch {
            val initSent = awaitTelemetryConfig()
            if (initSent) enqueueInitEndpointEvent("api-sdk-init", queue::enqueueInit)
            // Heartbeats resume in both cases: the pending window closes when no init event was sent too.
            onInitEventSettled(initSent)
        }

        failureObserverJob = scope.launch {
            configFetcher.events.collect { event ->
                if (event is A11ConfigFetcher.Event.Failure && event.error.isBadRequest()) {
                    // Only 400 responses are reported; other fetch failures are ignored here.
                    reportFailure(event.error.telemetryErrorMessage())
                }
            }
        }

        heartbeatObserverJob = scope.launch {
            appLifecycleProvider.events.collect { event ->
                if (event == Lifecycle.Event.ON_START && claimHeartbeatDay()) {
                    // Launched as a child so encryption does not hold up collection of later
                    // lifecycle events; reset() still cancels it through heartbeatObserverJob.
                    launch { enqueueInitEndpointEvent("int-heartbeat", queue::enqueueHeartbeat) }
                }
            }
        }
    }

    override fun reportFailure(errorMessage: String?) {
        // Synchronized on the same monitor as onSdkInit/reset, so the failureJob check-then-act
        // serializes with reset() and at most one failure event is emitted per cycle.
        synchronized(this) {
            logInternal("reportFailure(message=$errorMessage) - failure event triggered")
            // A non-null failureJob means this cycle already scheduled its failure event; only
            // reset() clears it.
            if (failureJob != null) return

            // Gate: skip when a config has been resolved without tC.
            val currentConfig = configService.a11Config.value
            // A config that is still null does not block the event; only a resolved config lacking
            // tC does.
            if (currentConfig != null && currentConfig.telemetryConfig == null) {
                logInternal("reportFailure() - config resolved without tC, failure event not emitted")
                return
            }

            // Detailed data stays off while no config is resolved.
            val detailedDataEnabled = currentConfig?.telemetryConfig?.eventDataFieldEnabled == true

            failureJob = scope.launch {
                val unencryptedPayload: String = failurePayloadBuilder.build(
                    errorMessage,
                    detailedDataEnabled,
                )
                logInternal("Failure event payload (unencrypted): $unencryptedPayload")

                val encryptedPayload = encryptor.encrypt(unencryptedPayload)
                logInternal("Failure event payload (encrypted): $encryptedPayload")

                queue.enqueueFailure(encryptedPayload, unencryptedPayload)
            }
        }
    }

    @Synchronized
    override fun reset() {
        initJob?.cancel()
        initJob = null
        failureObserverJob?.cancel()
        failureObserverJob = null
        failureJob?.cancel()
        failureJob = null
        heartbeatObserverJob?.cancel()
        heartbeatObserverJob = null
        queue.reset()
        // isInitEventPending is not cleared here; the next onSdkInit() sets it again.
    }

    /**
     * Suspends until a config is resolved: a final one, or a provisional one that already carries `tC`.
     *
     * @return `false` when the config resolves without `tC` — no init event is emitted.
     */
    private suspend fun awaitTelemetryConfig(): Boolean {
        val config = configService.configState
            .first { state ->
                val stateConfig = state.config
                // A final config is accepted even without tC, but a provisional one only once it
                // carries tC, so a provisional config never ends the wait early with no init
                // event.
                stateConfig != null && (!state.isProvisional || stateConfig.telemetryConfig != null)
            }
            .config
        if (config?.telemetryConfig == null) {
            logInternal("config resolved without tC, init event not emitted")
            return false
        }
        return true
    }

    private suspend fun enqueueInitEndpointEvent(eventId: String, enqueue: (String, String) -> Unit) {
        val unencryptedPayload: String = initPayloadBuilder.build(eventId)
        logInternal("$eventId event payload (unencrypted): $unencryptedPayload")

        val encryptedPayload = encryptor.encrypt(unencryptedPayload)
        logInternal("$eventId event payload (encrypted): $encryptedPayload")

        enqueue(encryptedPayload, unencryptedPayload)
    }

    @Synchronized
    private fun onInitEventSettled(initSent: Boolean) {
        // The day is marked only when an init event went out, so a cycle without one leaves the
        // current UTC day open for a heartbeat.
        if (initSent) dayTracker.markDay(nowMs())
        isInitEventPending = false
    }

    /**
     * Decides the heartbeat of a lifecycle ON_START under the monitor.
     *
     * @return `true` if the heartbeat must be emitted: no init event pending, new UTC
     * day and a config with `tC` resolved. The day is marked before the encryption job is launched,
     * so the check-then-act is race-free against [reset], [reportFailure] and other ON_START.
     */
    @Synchronized
    private fun claimHeartbeatDay(): Boolean {
        val now = nowMs()
        val skipReason = when {
            isInitEventPending -> "init event still pending"
            !dayTracker.isNewDay(now) -> "init or heartbeat already sent this UTC day"
            // Reads the current state whether or not it is provisional.
            configService.configState.value.config?.telemetryConfig == null -> "no config with tC"
            else -> null
        }
        if (skipReason != null) {
            logInternal("session start - heartbeat skipped: $skipReason")
            return false
        }
        logInternal("session start on a new UTC day - heartbeat event triggered")
        dayTracker.markDay(now)
        return true
    }

    private fun logInternal(message: String) = Timber.getInternalTelemetry()
        .d("[TelemetryService] $message")

    /**
     * The code is compared as the string "400", so an Int stored under httpCode never matches.
     */
    private fun SiriusError.isBadRequest(): Boolean = context["httpCode"] == HTTP_BAD_REQUEST

    private fun SiriusError.telemetryErrorMessage(): String? =
        (context["httpMessage"] ?: throwable?.message)?.take(MAX_ERROR_MESSAGE_LENGTH)

    private companion object {
        const val MAX_ERROR_MESSAGE_LENGTH = 500

        const val HTTP_BAD_REQUEST = "400"
    }
}
