package com.elvelin.inventory.navidad.core.common

import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.LoadError

/** The outcome of a selection: the ad to offer, or why there is none. */
sealed class AdSelectorResults {
    class Loaded(val adInfo: AdInfo, val adAdapter: AdAdapter) : AdSelectorResults()

    class Failed(val reason: LoadError, val message: String? = null) : AdSelectorResults() {
        override fun toString(): String = "Failed(reason=$reason, message=$message)"
    }
}
