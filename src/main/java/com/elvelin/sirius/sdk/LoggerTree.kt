package com.elvelin.sirius.sdk

import com.elvelin.felis.base.logger.CLIENT_TAG_PREFIX
import com.elvelin.felis.base.logger.INTERNAL_TAG_PREFIX
import com.elvelin.sirius.api.Logger
import timber.log.Timber

/** Hands the SDK's log lines, with their Android priority, to the added loggers. */
internal class LoggerTree(private val loggers: List<Logger>) : Timber.Tree() {
    override fun isLoggable(tag: String?, priority: Int): Boolean =
        loggers.isNotEmpty() && tag != null && (tag.startsWith(CLIENT_TAG_PREFIX) || tag.startsWith(INTERNAL_TAG_PREFIX))

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        loggers.forEach { it.log(priority, "[$tag] $message") }
    }
}
