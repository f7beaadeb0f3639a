package com.elvelin.inventory.navidad.adapters.adx.tool

/**
 * In-process, ad-logic-facing state for the Google Ad Manager test tool.
 *
 * State is populated and updated by [GoogleAdManagerTestTool].
 */
internal object AdxTestValues {
    /** Whether the Google test device registration is enabled. */
    @Volatile
    var gamTestDevice: Boolean = false
}
