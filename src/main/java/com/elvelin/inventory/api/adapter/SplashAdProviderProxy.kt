/*
 * Extends the ad provider contract with showing a splash ad in an activity.
 */
package com.elvelin.inventory.api.adapter

import android.app.Activity

interface SplashAdProviderProxy : AdProviderProxy {
    /** Show the ad. */
    fun show(activity: Activity)
}
