/*
 * Defines the SDK version as a display string and an integer code.
 */
package io.cloudx.sdk.internal.adapter

internal const val SDK_VERSION = "4.8.2"
internal const val SDK_VERSION_CODE = 4008002
