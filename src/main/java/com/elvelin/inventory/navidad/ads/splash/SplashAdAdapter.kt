/*
 * Adds to the generic ad adapter a splash show call reporting through a show callback.
 */
package com.elvelin.inventory.navidad.ads.splash

import android.app.Activity
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapterShowCallback

interface SplashAdAdapter : AdAdapter {
    fun show(activity: Activity, adAdapterShowCallback: AdAdapterShowCallback)
}
