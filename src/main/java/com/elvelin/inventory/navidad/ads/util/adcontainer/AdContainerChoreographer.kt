package com.elvelin.inventory.navidad.ads.util.adcontainer

import android.app.Activity
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.a11.adapters.banner.view.A11ModalHostView
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapterShowCallback

/** Puts the view of an adapter's ad into the app's host view, takes it out again and lets it go. */
interface AdContainerChoreographer<T : AdAdapter> {
    fun setHostView(activity: Activity, hostView: A11ModalHostView)

    /** There is a host view in a live activity to show in. */
    fun isAppContainerValid(): Boolean

    /** Shows [adapter]'s ad in the host view; the adapter reports to [adAdapterShowCallback]. */
    fun display(adapter: T, appServices: AppServices, adUnit: AdUnits, adAdapterShowCallback: AdAdapterShowCallback)

    fun hide(appServices: AppServices, adUnit: AdUnits)

    /** Forgets the host view and its activity. */
    fun clean()
}
