/*
 * Writes debug and error lines through Timber under the tag "yield-optimizer", and prefixes each
 * line with its component in brackets.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer

import com.elvelin.felis.base.logger.`internal`
import timber.log.Timber

/** The yield optimizer's internal log. */
object YoLog {
    fun d(component: String, message: String) = Timber.internal(TAG).d("[%s] %s", component, message)

    fun e(component: String, message: String) = Timber.internal(TAG).e("[%s] %s", component, message)

    private const val TAG = "yield-optimizer"
}
