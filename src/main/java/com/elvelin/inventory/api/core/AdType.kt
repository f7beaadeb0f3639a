package com.elvelin.inventory.api.core

import android.app.Activity
import com.elvelin.inventory.api.O7AdsLoadCallback
import com.elvelin.inventory.api.O7AdsShowCallback
import com.elvelin.inventory.navidad.a11.adapters.banner.view.A11ModalHostView
import com.elvelin.sirius.api.InterstitialAd
import com.elvelin.sirius.api.MrecAd
import com.elvelin.sirius.api.RewardedAd

/** An ad unit of one format; the public ad of its format, plus loads and shows that report to the caller only. */
interface AdType {
    val adUnit: AdUnits

    interface Interstitial : AdType, InterstitialAd {
        suspend fun load(activity: Activity, o7AdsLoadCallback: O7AdsLoadCallback)
        fun show(activity: Activity, o7AdsShowCallback: O7AdsShowCallback)
    }

    interface Rewarded : AdType, RewardedAd {
        suspend fun load(activity: Activity, o7AdsLoadCallback: O7AdsLoadCallback)
        fun show(activity: Activity, o7AdsShowCallback: O7AdsShowCallback)
    }

    interface Mrec : AdType, MrecAd {
        suspend fun load(activity: Activity, o7AdsLoadCallback: O7AdsLoadCallback)
        fun show(hostView: A11ModalHostView, activity: Activity, o7AdsShowCallback: O7AdsShowCallback)
    }
}
