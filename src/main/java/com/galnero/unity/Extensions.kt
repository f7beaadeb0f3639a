/*
 * Adds map helpers that apply a function to a successful result and pass failures through. A
 * throwing mapper yields a failure, and a failed Task without an exception gets a placeholder one.
 */
package com.galnero.unity

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

inline fun <T, U> Task<T>.map(crossinline mapper: (T) -> U): Task<U> =
    continueWithTask {
        if (it.isSuccessful) {
            return@continueWithTask try {
                Tasks.forResult(mapper(it.result))
            } catch (e: Exception) {
                Tasks.forException(e)
            }
        } else {
            return@continueWithTask it.exception?.let { e -> Tasks.forException(e) }
                ?: Tasks.forException(Exception("unknown excaption"))
        }
    }

inline fun <T, U> GalneroResult<T>.map(crossinline mapper: (T) -> U): GalneroResult<U> =
    if (isSuccessful) {
        try {
            GalneroResult.Success(mapper(result))
        } catch (e: Exception) {
            GalneroResult.Failure(e)
        }
    } else {
        GalneroResult.Failure(this)
    }
