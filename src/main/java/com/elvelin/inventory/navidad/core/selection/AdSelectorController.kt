/*
 * Declares how ad selection is started for an Activity, with results reported through an
 * O7AdsLoadCallback; because it extends AdShowLifecycleListener, every implementation also
 * receives ad show lifecycle events.
 */
package com.elvelin.inventory.navidad.core.selection

import android.app.Activity
import com.elvelin.inventory.api.O7AdsLoadCallback
import com.elvelin.inventory.navidad.core.display.AdShowLifecycleListener
import com.elvelin.inventory.navidad.core.yieldoptimizer.BestLoadedAdObserver
import java.math.BigDecimal

interface AdSelectorController : AdShowLifecycleListener {
    suspend fun startSelection(
        activity: Activity,
        o7AdsLoadCallback: O7AdsLoadCallback
    )

    suspend fun startSelectionWhenAppInStartedState(
        activity: Activity,
        o7AdsLoadCallback: O7AdsLoadCallback
    )

    @Deprecated(
        message = "Legacy unit test support. Remove usage wherever  possible.",
        replaceWith = ReplaceWith("startSelection()")
    )
    /**
     * Java callers must handle InterruptedException from this blocking variant.
     */
    @Throws(InterruptedException::class)
    fun startSelectionBlocking(activity: Activity, o7AdsLoadCallback: O7AdsLoadCallback)

    /**
     * This default and the ones below do nothing, so an implementation overrides only the hooks it
     * uses.
     */
    fun setCustomParameters(customParameters: Map<String, Any?>?) {
    }

    fun setActivity(activity: Activity)

    fun notifyLossToExternal(price: BigDecimal?) {
    }

    fun setBestLoadedAdObserver(observer: BestLoadedAdObserver?) {
    }
}
