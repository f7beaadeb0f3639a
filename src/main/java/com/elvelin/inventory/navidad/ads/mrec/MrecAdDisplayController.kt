package com.elvelin.inventory.navidad.ads.mrec

import android.app.Activity
import com.elvelin.inventory.api.O7AdsShowCallback
import com.elvelin.inventory.navidad.a11.adapters.banner.view.A11ModalHostView
import com.elvelin.inventory.navidad.core.display.AdShowLifecycleListener

/** Shows the MRECs of a unit in the host view a show gives. */
interface MrecAdDisplayController {
    fun show(activity: Activity, hostView: A11ModalHostView, o7AdsShowCallback: O7AdsShowCallback?)

    /** Takes the shown MREC out of its host view and lets it go. */
    fun close()
    fun setAdShowLifecycleListener(listener: AdShowLifecycleListener)
}
