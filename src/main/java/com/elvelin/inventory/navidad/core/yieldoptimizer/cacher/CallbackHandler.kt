/*
 * Parks the callbacks of pending loads and releases them together once the cacher has an answer.
 * Each dispatch or cancel takes every parked callback, clears the list and stops the notification
 * timer, so no callback is answered twice. The answers run in a coroutine on the given dispatcher.
 * The timer only posts NotificationTimeoutExpired to the actor's channel and leaves the reply to
 * the actor.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.events.types.AdInfo
import com.elvelin.inventory.navidad.core.yieldoptimizer.YoLog
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration

/**
 * Holds the callbacks of the loads waiting for an answer. Each gets the next answer once, on
 * [dispatcher]. Used from the cacher's actor only.
 */
internal class CallbackHandler(
    private val scope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher,
    private val channel: SendChannel<CacherMessage>,
    private val logId: String,
) {
    private val callbacks = mutableListOf<AdLoadCallback>()
    /**
     * One timer serves every parked callback.
     */
    private var timeoutJob: Job? = null

    val isPending: Boolean get() = callbacks.isNotEmpty()

    /** Parks [callback]; after [notificationTimeout] the cacher is told to answer it as it can. */
    fun start(callback: AdLoadCallback, notificationTimeout: Duration?) {
        callbacks += callback
        // Each new callback restarts the timer, so the timeout counts from the latest load. With 1
        // s and loads at 0 ms and 300 ms, the message is sent at about 1300 ms. A null timeout
        // leaves no timer running.
        timeoutJob?.cancel()
        timeoutJob = notificationTimeout?.let {
            scope.launch {
                delay(it)
                channel.trySend(CacherMessage.NotificationTimeoutExpired)
            }
        }
    }

    fun dispatchLoaded(adInfo: AdInfo, adapter: AdAdapter) {
        val answered = take("loaded ${adInfo.adCallId}")
        // The callbacks are taken on the actor but called later on the dispatcher. When none were
        // pending, no coroutine is launched.
        if (answered.isNotEmpty()) scope.launch(dispatcher) { answered.forEach { it.onAdLoaded(adInfo, adapter) } }
    }

    fun dispatchFailed(error: A11AdLoadError) {
        val answered = take("failed $error")
        if (answered.isNotEmpty()) scope.launch(dispatcher) { answered.forEach { it.onAdLoadFailed(error) } }
    }

    fun cancel() {
        take("cancelled")
    }

    private fun take(what: String): List<AdLoadCallback> {
        timeoutJob?.cancel()
        timeoutJob = null
        // The list is copied before clearing, so the launched coroutine keeps its own list while
        // new callbacks can be parked.
        val taken = callbacks.toList()
        callbacks.clear()
        if (taken.isNotEmpty()) YoLog.d("CallbackHandler", "$logId, ${taken.size} callback(s) $what")
        return taken
    }
}
