package com.elvelin.inventory.navidad.core.yieldoptimizer

import com.elvelin.sirius.api.AdInfo

/** Told when the best cached ad changes; null when none is left. */
fun interface BestLoadedAdObserver {
    fun onBestLoadedAdChanged(adInfo: AdInfo?)
}
