package com.elvelin.sirius.api

import android.app.Activity
import android.view.View

/** What every ad format offers. */
interface Ad {
    /** Per-network parameters, e.g. the floor price, applied on the next load. */
    var customParameters: Map<String, Any>?
    var bestLoadedAdListener: BestLoadedAdListener?

    /** The best ad loaded now; safe to read from any thread. */
    val bestLoadedAd: AdInfo?

    fun load(activity: Activity)
    fun show(activity: Activity)

    /** Tells that an outside bidder won, at [price] when known. */
    fun notifyLossToExternal(price: Double?)
}

interface InterstitialAd : Ad {
    var listener: InterstitialAdListener?
}

interface RewardedAd : Ad {
    var listener: RewardedAdListener?
}

interface MrecAd : Ad {
    var listener: MrecAdListener?
    val view: View
}

interface BannerAd : Ad {
    var listener: BannerAdListener?
    val adView: View
    var adSize: BannerAdSize
    var anchor: BannerAnchor
}

sealed class BannerAdSize {
    data class AnchoredAdaptive(val widthDp: Int?) : BannerAdSize()
    data class InlineAdaptive(val widthDp: Int?, val maxHeightDp: Int?) : BannerAdSize()
    data object Standard : BannerAdSize()
}

enum class BannerAnchor { TOP, BOTTOM }
