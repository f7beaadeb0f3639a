package com.elvelin.inventory.navidad.ads.util

import com.elvelin.inventory.navidad.core.selection.AdSelectorController
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.BestLoadedAdListener
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class BestLoadedAdRelay(
    private val appScope: CoroutineScope,
    private val mainDispatcher: CoroutineDispatcher,
    selectorController: AdSelectorController,
    private val log: (String) -> Unit
) {
    /**
     * Written by the selector observer and read when a listener is set. Volatile keeps the latest
     * value visible across threads.
     */
    @Volatile
    var current: AdInfo? = null
        private set

    /**
     * Setting a listener replays the latest known ad at once, so a late listener still gets it.
     * Volatile like current, so the setter or the observer always sees the other's write.
     */
    @Volatile
    var listener: BestLoadedAdListener? = null
        set(value) {
            field = value
            val cur = current
            if (value != null && cur != null) dispatch(value, cur)
        }

    init {
        selectorController.setBestLoadedAdObserver { adInfo ->
            current = adInfo
            listener?.let { dispatch(it, adInfo) }
        }
    }

    private fun dispatch(listener: BestLoadedAdListener, adInfo: AdInfo?) {
        log("onBestLoadedAdChanged adInfo=$adInfo")
        // Listeners are always called on mainDispatcher within appScope, not on the observer's
        // thread.
        appScope.launch(mainDispatcher) { listener.onBestLoadedAdChanged(adInfo) }
    }
}
