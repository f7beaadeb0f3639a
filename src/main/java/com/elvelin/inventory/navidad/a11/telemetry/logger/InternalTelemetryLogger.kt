package com.elvelin.inventory.navidad.a11.telemetry.logger

import com.elvelin.felis.base.logger.`internal`
import timber.log.Timber

/** The tree for the telemetry's own log lines. */
fun Timber.Forest.getInternalTelemetry(): Timber.Tree = internal("telemetry")
