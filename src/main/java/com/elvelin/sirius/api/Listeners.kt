/*
 * Callback interfaces through which the app hears ad events: one per ad format, plus a
 * single-method listener for best-loaded-ad changes. Load failures carry only a LoadError, with no
 * AdInfo. Show failures pass a ShowError with an AdInfo that may be null.
 */
package com.elvelin.sirius.api

/**
 * As a fun interface, it can be set on Ad.bestLoadedAdListener as a Kotlin lambda.
 */
fun interface BestLoadedAdListener {
    /** [adInfo] is null when no ad is loaded any more. */
    fun onBestLoadedAdChanged(adInfo: AdInfo?)
}

interface InterstitialAdListener {
    fun onInterstitialAdLoaded(adInfo: AdInfo)
    fun onInterstitialAdLoadFailed(error: LoadError)
    fun onInterstitialAdShown(adInfo: AdInfo)
    fun onInterstitialAdClosed(adInfo: AdInfo)
    fun onInterstitialAdShowFailed(adInfo: AdInfo?, error: ShowError)
    fun onInterstitialAdClicked(adInfo: AdInfo)
    fun onInterstitialAdRevenue(adInfo: AdInfo)
}

interface RewardedAdListener {
    fun onRewardedAdLoaded(adInfo: AdInfo)
    fun onRewardedAdLoadFailed(error: LoadError)
    fun onRewardedAdShown(adInfo: AdInfo)
    fun onRewardedAdRewardEarned(adInfo: AdInfo)
    fun onRewardedAdClosed(adInfo: AdInfo)
    fun onRewardedAdShowFailed(adInfo: AdInfo?, error: ShowError)
    fun onRewardedAdClicked(adInfo: AdInfo)
    fun onRewardedAdRevenue(adInfo: AdInfo)
}

/**
 * Unlike the interstitial and rewarded listeners, the MREC and banner listeners have no closed
 * callback.
 */
interface MrecAdListener {
    fun onMrecAdLoaded(adInfo: AdInfo)
    fun onMrecAdLoadFailed(error: LoadError)
    fun onMrecAdShown(adInfo: AdInfo)
    fun onMrecAdShowFailed(adInfo: AdInfo?, error: ShowError)
    fun onMrecAdClicked(adInfo: AdInfo)
    fun onMrecAdRevenue(adInfo: AdInfo)
}

interface BannerAdListener {
    fun onBannerAdLoaded(adInfo: AdInfo)
    fun onBannerAdLoadFailed(error: LoadError)
    fun onBannerAdShown(adInfo: AdInfo)
    fun onBannerAdShowFailed(adInfo: AdInfo?, error: ShowError)
    fun onBannerAdClicked(adInfo: AdInfo)
    fun onBannerAdRevenue(adInfo: AdInfo)
}
