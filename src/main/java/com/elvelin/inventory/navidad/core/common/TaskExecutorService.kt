package com.elvelin.inventory.navidad.core.common

import android.os.Handler
import android.os.Looper
import com.elvelin.felis.base.logger.`internal`
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import timber.log.Timber

/** Where the ad code runs its work. */
interface TaskExecutorService {
    /** The scope of background work; it lives as long as the SDK. */
    val scope: CoroutineScope

    /** Runs [task] in the background. */
    fun executeTask(task: () -> Unit)

    /** Runs [task] in the background, after every task queued here before it. */
    fun executeTaskSequentially(task: () -> Unit)

    /** Runs [task] on the main thread, after what was posted there before. */
    fun executeTaskOnMainThread(task: () -> Unit)

    /** Fails unless called on the main thread. */
    fun ensureMainThread()
}

class TaskExecutorServiceImpl(override val scope: CoroutineScope) : TaskExecutorService {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val sequence = Channel<() -> Unit>(Channel.UNLIMITED)

    init {
        scope.launch {
            for (task in sequence) runCatching(task).onFailure { Timber.`internal`("tasks").e(it, "sequential task failed") }
        }
    }

    override fun executeTask(task: () -> Unit) {
        scope.launch { task() }
    }

    override fun executeTaskSequentially(task: () -> Unit) {
        sequence.trySend(task)
    }

    override fun executeTaskOnMainThread(task: () -> Unit) {
        mainHandler.post(task)
    }

    override fun ensureMainThread() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "must run on the main thread, not on ${Thread.currentThread().name}" }
    }
}
