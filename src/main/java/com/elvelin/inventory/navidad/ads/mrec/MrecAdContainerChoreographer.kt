/*
 * Places an MREC adapter's view into a host view. setHostView must come first, because display and
 * hide return at once while no host is set. display and hide run their view work on the main
 * thread. display detaches the adapter's view, clears the host and adds the view centred at its
 * own size. clean drops both references, after which isAppContainerValid reports false.
 */
package com.elvelin.inventory.navidad.ads.mrec

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.a11.adapters.banner.view.A11ModalHostView
import com.elvelin.inventory.navidad.ads.util.adcontainer.AdContainerChoreographer
import com.elvelin.inventory.navidad.core.adapters.AdAdapterShowCallback
import java.lang.ref.WeakReference

/** Puts an MREC's view in the middle of the host view; the views are touched on the main thread. */
class MrecAdContainerChoreographer : AdContainerChoreographer<MrecAdAdapter> {
    /**
     * A weak reference, so this field alone does not keep a finished activity from being
     * garbage-collected.
     */
    @Volatile private var activity = WeakReference<Activity>(null)
    @Volatile private var hostView: A11ModalHostView? = null

    override fun setHostView(activity: Activity, hostView: A11ModalHostView) {
        this.activity = WeakReference(activity)
        this.hostView = hostView
    }

    override fun isAppContainerValid(): Boolean {
        val activity = activity.get()
        return hostView != null && activity != null && !activity.isFinishing && !activity.isDestroyed
    }

    override fun display(adapter: MrecAdAdapter, appServices: AppServices, adUnit: AdUnits, adAdapterShowCallback: AdAdapterShowCallback) {
        // The host is read before posting, so a clean() that runs before the task still leaves the
        // task this host.
        val host = hostView ?: return
        appServices.taskExecutorService.executeTaskOnMainThread {
            // Without a view the adapter has reported the show failed.
            val view = try {
                adapter.getProviderAdView(adAdapterShowCallback)
            } catch (e: IllegalStateException) {
                return@executeTaskOnMainThread
            }
            (view.parent as? ViewGroup)?.removeView(view)
            host.removeAllViews()
            host.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
    }

    override fun hide(appServices: AppServices, adUnit: AdUnits) {
        val host = hostView ?: return
        appServices.taskExecutorService.executeTaskOnMainThread { host.removeAllViews() }
    }

    override fun clean() {
        hostView = null
        activity = WeakReference(null)
    }
}
