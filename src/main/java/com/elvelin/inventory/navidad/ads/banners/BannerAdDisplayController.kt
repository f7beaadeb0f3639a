package com.elvelin.inventory.navidad.ads.banners

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.elvelin.inventory.api.O7AdsShowCallback
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.api.core.BannerAdSizes
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.a11.adapters.banner.view.A11ModalHostView
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.apiLifecycleEvent
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.display.AdDisplayController
import com.elvelin.inventory.navidad.core.display.AdDisplayRegistry
import com.elvelin.inventory.navidad.core.display.AdUnitResultProcessor
import com.elvelin.inventory.navidad.core.storage.AdUnitResultStates
import com.elvelin.sirius.api.BannerAnchor
import kotlin.math.roundToInt

/**
 * Shows the banners of [adUnit] in the unit's host view, at the top or the bottom of it and clear
 * of the safe-area insets. A show puts in the best ready ad and closes the one it replaces; with
 * none ready the shown banner stays. The views are touched on the main thread.
 */
class BannerAdDisplayController(
    adDisplayRegistry: AdDisplayRegistry,
    adUnitResultProcessor: AdUnitResultProcessor,
    taskExecutorService: TaskExecutorService,
    appServices: AppServices,
    override val adUnit: AdUnits,
) : AdDisplayController(adDisplayRegistry, adUnitResultProcessor, taskExecutorService, appServices) {

    private var hostView: A11ModalHostView? = null
    private var anchor = BannerAnchor.BOTTOM
    private var shownAdapter: BannerBaseAdAdapter? = null

    fun show(activity: Activity, hostView: A11ModalHostView, anchor: BannerAnchor, o7AdsShowCallback: O7AdsShowCallback?) {
        taskExecutorService.ensureMainThread()
        this.o7AdsShowCallback = o7AdsShowCallback
        this.hostView = hostView
        this.anchor = anchor
        taskExecutorService.executeTaskSequentially { showAd(activity) }
    }

    private fun showAd(activity: Activity) {
        val result = retrieveAdUnitResult(isShow = true)
        if (result == null) {
            taskExecutorService.executeTaskOnMainThread { if (shownAdapter == null) fireAdNotReady() else place() }
            return
        }
        sendAdRetrievedEvent(result)
        appServices.lifecycleTelemetry.emit(apiLifecycleEvent("api-ad-show", adUnit))
        val adapter = result.adAdapter as BannerBaseAdAdapter
        invokeShow(result, {
            onAdWillShow(adapter)
            taskExecutorService.executeTaskOnMainThread { display(activity, adapter) }
        }, AdUnitResultStates.EXPIRED)
    }

    /** Puts [adapter]'s view, at the size of its ad, in place of the shown one. */
    private fun display(activity: Activity, adapter: BannerBaseAdAdapter) {
        val host = hostView ?: return
        // Without a view the adapter has reported the show failed.
        val view = adapter.getProviderAdView(this) ?: return
        close()
        val size = adapter.getBannerMaxAdSize(activity)
        val density = activity.resources.displayMetrics.density
        (view.parent as? ViewGroup)?.removeView(view)
        // A NORMAL size carries no dimensions: the ad view then takes the size of its ad.
        fun px(dp: Int) = if (size == BannerAdSizes.NORMAL) FrameLayout.LayoutParams.WRAP_CONTENT else (dp * density).roundToInt()
        host.addView(view, FrameLayout.LayoutParams(px(size.widthDp), px(size.heightDp)))
        shownAdapter = adapter
        place()
    }

    /** Keeps the banner at its anchor, clear of the safe-area insets on its sides and at its anchor. */
    fun place() {
        val host = hostView ?: return
        val insets = appServices.safeAreaInsets
        val top = anchor == BannerAnchor.TOP
        host.setPadding(insets.left, if (top) insets.top else 0, insets.right, if (top) 0 else insets.bottom)
        val view = host.getChildAt(0) ?: return
        view.layoutParams = (view.layoutParams as FrameLayout.LayoutParams).apply {
            gravity = (if (top) Gravity.TOP else Gravity.BOTTOM) or Gravity.CENTER_HORIZONTAL
        }
    }

    /** Takes the shown banner out of the host view and lets it go. */
    fun close() {
        val adapter = shownAdapter ?: return
        shownAdapter = null
        hostView?.removeAllViews()
        adapter.invokeAdDismissed(true)
        adapter.cleanup()
    }

    override fun adShown(adAdapter: AdAdapter) {
        super.adShown(adAdapter)
        adShowLifecycleListener?.onAdDisplayed(adAdapter.adProviderId)
    }

    /** The failed ad's call is freed for the next load. */
    override fun adShowFailed(adAdapter: AdAdapter?, error: SiriusError) {
        adAdapter?.let { adShowLifecycleListener?.onAdShowFailed(it.adProviderId) {} }
        super.adShowFailed(adAdapter, error)
    }
}
