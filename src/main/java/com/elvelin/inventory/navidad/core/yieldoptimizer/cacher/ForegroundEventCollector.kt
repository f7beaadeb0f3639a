package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that translates lifecycle events into
 * [CacherMessage.ForegroundChanged] messages on [AdCacher]'s channel:
 * ON_START reports foreground, ON_STOP reports background, other events are ignored.
 */
internal class ForegroundEventCollector(
    private val cacher: AdCacher,
) : FlowCollector<Lifecycle.Event> {

    /**
     * trySend never suspends. If the channel can't take the message it is dropped, and the result
     * is ignored.
     */
    override suspend fun emit(value: Lifecycle.Event) {
        when (value) {
            Lifecycle.Event.ON_START ->
                cacher.channel.trySend(CacherMessage.ForegroundChanged(true))
            Lifecycle.Event.ON_STOP ->
                cacher.channel.trySend(CacherMessage.ForegroundChanged(false))
            else -> {}
        }
    }
}
