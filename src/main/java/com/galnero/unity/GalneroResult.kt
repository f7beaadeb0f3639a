/*
 * Success and Failure answer the same three properties, so callers check isSuccessful before
 * reading result. Reading result on a Failure throws IllegalStateException with the message.
 */
package com.galnero.unity

/**
 * The outcome of a Galnero call: a value, or an error message with its code and cause.
 */
sealed class GalneroResult<out T> {
    abstract val isSuccessful: Boolean
    abstract val result: T
    abstract val errorMessage: String?

    class Success<out T>(private val value: T?) : GalneroResult<T>() {
        override val isSuccessful: Boolean get() = true
        // The cast is unchecked, so a Success built with null returns null from result.
        @Suppress("UNCHECKED_CAST")
        override val result: T get() = value as T
        override val errorMessage: String? get() = null
    }

    class Failure(
        val exception: Exception?,
        override val errorMessage: String?,
        val errorCode: Int
    ) : GalneroResult<Nothing>() {
        constructor(e: Exception) : this(e, e.message, -1)
        constructor(message: String, code: Int) : this(null, message, code)
        /**
         * Copying a Success gives a Failure with no exception, a null message and code -1.
         */
        constructor(other: GalneroResult<*>) : this(
            (other as? Failure)?.exception,
            other.errorMessage,
            (other as? Failure)?.errorCode ?: -1
        )

        override val isSuccessful: Boolean get() = false
        override val result: Nothing get() = throw IllegalStateException(errorMessage)
    }
}
