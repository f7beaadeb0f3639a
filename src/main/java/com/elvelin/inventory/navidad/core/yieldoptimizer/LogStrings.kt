/*
 * Formats durations for the yield optimizer's log, and writes "null" for a missing one.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer

import kotlin.time.Duration
import kotlin.time.DurationUnit

fun Duration?.toLogString(): String = this?.toString() ?: "null"

/** Milliseconds with three decimals. */
fun Duration.toPreciseLogString(): String = toString(DurationUnit.MILLISECONDS, 3)
