package com.elvelin.inventory.navidad.ads.splash

import android.app.Activity
import com.elvelin.inventory.api.O7AdsShowCallback
import com.elvelin.inventory.api.core.AdUnits

/** Shows the splash (app-open) ads of [adUnit]. */
interface SplashBaseAdDisplayController {
    val adUnit: AdUnits
    fun show(activity: Activity, o7AdsShowCallback: O7AdsShowCallback)
}
