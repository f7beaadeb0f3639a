/*
 * Queues telemetry events (init, failure and heartbeat), sending each from its own coroutine on
 * the injected scope and retrying failed sends with a fixed backoff. The enqueue methods and reset
 * share the three job fields under the instance lock, so at most one job per event kind is
 * tracked. Each job runs deliver, which on every attempt waits for the network, resolves the base
 * URL, builds the URL and posts. reset cancels the tracked jobs so the next enqueue starts a fresh
 * delivery.
 */
package com.elvelin.inventory.navidad.a11.telemetry.delivery

import com.elvelin.felis.core.networking.connectivity.ConnectivityObserver
import com.elvelin.felis.core.networking.connectivity.waitForNetwork
import com.elvelin.inventory.navidad.a11.privacy.A11PrivacyService
import com.elvelin.inventory.navidad.a11.telemetry.config.A11TelemetryBaseUrlResolver
import com.elvelin.inventory.navidad.a11.telemetry.logger.getInternalTelemetry
import com.elvelin.inventory.navidad.a11.telemetry.net.TelemetrySender
import com.elvelin.inventory.navidad.di.annotation.DefaultCoroutineScope
import javax.inject.Inject
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * In-process delivery queue: launches one coroutine per event type to
 * deliver events asynchronously.
 */
class TelemetryDeliveryQueueImpl @Inject constructor(
    @DefaultCoroutineScope private val scope: CoroutineScope,
    private val sender: TelemetrySender,
    private val baseUrlResolver: A11TelemetryBaseUrlResolver,
    private val privacyService: A11PrivacyService,
    private val connectivityObserver: ConnectivityObserver,
) : TelemetryDeliveryQueue {

    private companion object {
        /**
         * Waits between attempts, indexed by attempt count. Four entries allow one first try plus
         * four retries, with 120s of total waiting.
         */
        val BACKOFF_DURATIONS: Array<Duration> = arrayOf(
            10.toDuration(DurationUnit.SECONDS),
            20.toDuration(DurationUnit.SECONDS),
            30.toDuration(DurationUnit.SECONDS),
            60.toDuration(DurationUnit.SECONDS),
        )
        /**
         * Used only as the label in log messages. Heartbeats still post to the INIT endpoint.
         */
        const val HEARTBEAT_EVENT_NAME = "HEARTBEAT"
    }

    /**
     * These jobs are guarded by the instance lock and set back to null only by reset.
     */
    private var initJob: Job? = null
    private var failureJob: Job? = null
    private var heartbeatJob: Job? = null

    @Synchronized
    override fun enqueueInit(jweBody: String, unencryptedBody: String) {
        // The job is not cleared when it completes, so after one init delivery, later init calls
        // are ignored until reset. The same applies to failure.
        if (initJob != null) return
        logInternal("enqueued ${TelemetryEndpoint.INIT.path}")
        initJob = scope.launch { deliver(endpoint = TelemetryEndpoint.INIT, body = jweBody, unencryptedBody = unencryptedBody) }
    }

    @Synchronized
    override fun enqueueFailure(jweBody: String, unencryptedBody: String) {
        if (failureJob != null) return
        logInternal("enqueued ${TelemetryEndpoint.FAILURE.path}")
        failureJob = scope.launch { deliver(endpoint = TelemetryEndpoint.FAILURE, body = jweBody, unencryptedBody = unencryptedBody) }
    }

    @Synchronized
    override fun enqueueHeartbeat(jweBody: String, unencryptedBody: String) {
        // Unlike init and failure, a finished or cancelled heartbeat job no longer blocks a new
        // heartbeat.
        if (heartbeatJob?.isActive == true) return
        logInternal("enqueued heartbeat ${TelemetryEndpoint.INIT.path}")
        heartbeatJob =
            scope.launch {
                deliver(
                    endpoint = TelemetryEndpoint.INIT,
                    body = jweBody,
                    eventName = HEARTBEAT_EVENT_NAME,
                    unencryptedBody = unencryptedBody,
                )
            }
    }

    /**
     * Drops every in-flight retry coroutine.
     */
    @Synchronized
    override fun reset() {
        // Logs only when something was tracked. Cancelling is then done for each job without a
        // further check.
        if (initJob != null || failureJob != null || heartbeatJob != null) {
            logInternal("reset, cancelling in-flight retries")
        }
        initJob?.cancel()
        initJob = null
        failureJob?.cancel()
        failureJob = null
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    /**
     * Returns on success or once retries run out, so the caller's job finishes either way.
     */
    private suspend fun deliver(
        endpoint: TelemetryEndpoint,
        body: String,
        unencryptedBody: String,
        eventName: String = endpoint.name,
    ) {
        var attempt = 0
        while (true) {
            if (!connectivityObserver.isNetworkAvailable) {
                logInternal("$eventName retry paused, waiting for network")
            }
            connectivityObserver.waitForNetwork()
            // Checked on every iteration so that a config change mid-retry (e.g. baseUrl flipped
            // from null to a real value after a failed attempt) picks up the new endpoint.
            val baseUrl = baseUrlResolver.resolve()
            // A null base URL leaves url null, and the loop counts that as a failed attempt and
            // backs off.
            val url = baseUrl?.let { TelemetryUrl.build(baseUrl, endpoint.path, privacyService.isChildDirected) }
            if (url != null && sender.post(url, body, unencryptedBody)) {
                logInternal("$eventName event sent successfully ($url)")
                return
            }
            // For example, attempt 0 fails and waits 10s, then attempts 1, 2 and 3 wait 20s, 30s
            // and 60s. When attempt 4 fails, 4 >= 4 and the event is dropped.
            if (attempt >= BACKOFF_DURATIONS.size) {
                logInternal("$eventName retries exhausted after ${BACKOFF_DURATIONS.size} retries, dropping event")
                return
            }
            val delayDuration = BACKOFF_DURATIONS[attempt]
            logInternal("$eventName send failed, scheduling retry ${attempt + 1}/${BACKOFF_DURATIONS.size} in ${delayDuration.inWholeSeconds}s")
            // delay is cancellable, so reset also ends a job that is waiting between retries.
            delay(delayDuration)
            attempt++
        }
    }

    /**
     * Every message gets the same prefix so queue logs can be told apart.
     */
    private fun logInternal(message: String) {
        // Always write to Timber internal
        Timber.getInternalTelemetry().d("[TelemetryDeliveryQueue] $message")
    }
}
