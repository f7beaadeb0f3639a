package com.elvelin.felis.base.logger

import timber.log.Timber

/** Tag prefix of the log lines written for the app developer. */
internal const val CLIENT_TAG_PREFIX = "client/"

/** Tag prefix of the log lines that trace the SDK's own work. */
internal const val INTERNAL_TAG_PREFIX = "internal/"

/** A tree for a log line meant for the app developer, tagged with [tag]. */
fun Timber.Forest.client(tag: String): Timber.Tree = tag(CLIENT_TAG_PREFIX + tag)

/** A tree for an internal log line, tagged with [tag]. */
fun Timber.Forest.`internal`(tag: String): Timber.Tree = tag(INTERNAL_TAG_PREFIX + tag)
