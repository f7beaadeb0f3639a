/*
 * coroutineToTask launches fn in a new scope on the given dispatcher. It completes a
 * TaskCompletionSource with either fn's value or the Exception it throws. resultCoroutineToTask
 * builds on it and throws for a failed GalneroResult, so that Task fails instead.
 */
package com.galnero.unity

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs suspend functions on a dispatcher and hands their outcome back as a Task.
 */
object AsyncUtils {
    fun <T> coroutineToTask(fn: suspend () -> T, dispatcher: CoroutineDispatcher): Task<T> {
        val source = TaskCompletionSource<T>()
        CoroutineScope(dispatcher).launch {
            try {
                source.setResult(fn())
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }

    fun <T> resultCoroutineToTask(fn: suspend () -> GalneroResult<T>, dispatcher: CoroutineDispatcher): Task<T> =
        coroutineToTask(fn = {
            val result = fn()
            if (!result.isSuccessful) {
                // A Failure's own exception is rethrown when it has one; otherwise the error
                // message is wrapped in a plain Exception.
                throw (result as? GalneroResult.Failure)?.exception ?: Exception(result.errorMessage)
            }
            result.result
        }, dispatcher = dispatcher)
}
