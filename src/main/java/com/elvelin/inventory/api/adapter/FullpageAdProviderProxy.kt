/*
 * Extends the ad provider contract with showing a full-page ad in an activity.
 */
package com.elvelin.inventory.api.adapter

import android.app.Activity

interface FullpageAdProviderProxy : AdProviderProxy {
    /** Show the ad. */
    fun show(activity: Activity)
}
