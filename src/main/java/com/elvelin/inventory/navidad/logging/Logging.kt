package com.elvelin.inventory.navidad.logging

import com.elvelin.felis.base.logger.`internal`
import com.elvelin.inventory.api.core.AdUnits
import timber.log.Timber

/** Marks the log lines of one ad unit. */
class LogMarker(val name: String)

object LogMarkers {
    fun getFor(adUnit: AdUnits): LogMarker = LogMarker("${adUnit.type}:${adUnit.id}")
}

/** The ad engine's log, in the SDK's internal log lines. */
class NavidadLogger internal constructor() {
    fun debug(message: String) = Timber.`internal`(TAG).d(message)
    fun info(message: String) = Timber.`internal`(TAG).i(message)
    fun info(marker: LogMarker, message: String) = Timber.`internal`(TAG).i("[${marker.name}] $message")

    private companion object {
        const val TAG = "navidad"
    }
}

private val navidadLogger = NavidadLogger()

fun logger(): NavidadLogger = navidadLogger
