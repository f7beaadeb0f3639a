/*
 * Wraps the Google Mobile Ads SDK for the ad adapters. Each load function switches to the main
 * thread, waits on a shared one-time SDK initialisation through finishInit, then loads an
 * interstitial, rewarded, native or app-open ad, or builds a banner view. It passes the ad, or an
 * AdRequestError mapped from the SDK error, to the caller's callbacks. getAdRequest builds the
 * request those loads use and also rewrites the SDK's global request configuration. The volatile
 * fields waitForInit and initCompleted are shared by every initialisation path.
 */
package com.elvelin.inventory.navidad.adapters.admob

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.provider.Settings
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.preference.PreferenceManager

import com.elvelin.felis.base.logger.internal
import com.elvelin.inventory.api.adapter.errors.AdAdapterLoadErrors
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.admob.payloads.AdmobPayloadData
import com.elvelin.inventory.navidad.adapters.admob.placements.AdmobLoadData
import com.elvelin.inventory.navidad.adapters.google.R
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import java.security.MessageDigest

import kotlin.coroutines.resume

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * As a singleton, the initialisation state below is held once per process, not once per adapter.
 */
@Suppress("unused")
object AdmobProxy {
    /**
     * Null until the first initialize call creates it. It is never reset afterwards, so every
     * later caller awaits the same deferred.
     */
    @Volatile
    private var waitForInit: CompletableDeferred<Unit>? = null
    /**
     * Set only in the SDK completion callback, before waitForInit is completed, so a waiter woken
     * by that deferred reads true.
     */
    @Volatile
    var initCompleted = false

    /**
     * No ad request is made here: onLoadSuccess receives an AdView with only its unit id and size
     * set, and loading it is left to the caller.
     */
    suspend fun loadBannerAd(
        data: AdmobLoadData,
        adSize: AdSize,
        onLoadSuccess: (AdView) -> Unit,
        onLoadError: (AdRequestError) -> Unit
    ) {
        withContext(Dispatchers.Main) {
            // finishInit returns normally even after it reports a failed init, so the view is
            // still built and handed on.
            finishInit(data.activity.applicationContext, onLoadError)
            val adView = AdView(data.activity)
            adView.adUnitId = data.adUnitId
            adView.setAdSize(adSize)
            onLoadSuccess.invoke(adView)
        }
    }

    suspend fun loadInterstitialAd(
        data: AdmobLoadData,
        onLoadSuccess: (InterstitialAd) -> Unit,
        onLoadError: (AdRequestError) -> Unit
    ) {
        withContext(Dispatchers.Main) {
            finishInit(data.activity.applicationContext, onLoadError)
            InterstitialAd.load(
                data.activity,
                data.adUnitId,
                data.adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        onLoadSuccess.invoke(interstitialAd)
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        // The numeric SDK code is passed to the mapper as a string key, e.g. code
                        // 3 becomes "3", together with the full error.
                        onLoadError.invoke(errorMapper.mapError(loadAdError.code.toString(), loadAdError))
                    }
                })
        }
    }


    /**
     * Follows the same init, load and callback mapping sequence as loadInterstitialAd, but for
     * rewarded ads.
     */
    suspend fun loadRewardedVideoAd(
        data: AdmobLoadData,
        onLoadSuccess: (RewardedAd) -> Unit,
        onLoadError: (AdRequestError) -> Unit
    ) {
        withContext(Dispatchers.Main) {
            finishInit(data.activity.applicationContext, onLoadError)
            RewardedAd.load(
                data.activity,
                data.adUnitId,
                data.adRequest,
                object : RewardedAdLoadCallback() {
                    override fun onAdLoaded(rewardedAd: RewardedAd) {
                        onLoadSuccess.invoke(rewardedAd)
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        onLoadError.invoke(errorMapper.mapError(loadAdError.code.toString(), loadAdError))
                    }
                })
        }
    }

    /**
     * onLoadError here only hears about init failure, because load failures go to the listener
     * given to withAdListener.
     */
    suspend fun loadNativeAd(
        data: AdmobLoadData,
        onLoadSuccess: (NativeAd) -> Unit,
        onLoadError: (AdRequestError) -> Unit,
        listener: AdmobNativeAdapter.ShowAd,
    ) {
        withContext(Dispatchers.Main) {
            finishInit(data.activity.applicationContext, onLoadError)
            // Built with the application context rather than the activity, unlike the other
            // loaders.
            AdLoader.Builder(data.activity.applicationContext, data.adUnitId)
                .forNativeAd { ad: NativeAd ->
                    onLoadSuccess.invoke(ad)
                }
                .withAdListener(listener)
                .withNativeAdOptions(NativeAdOptions.Builder().build())
                .build()
                .loadAd(data.adRequest)
        }
    }

    /**
     * Follows the same init, load and error-mapping sequence as the interstitial and rewarded
     * loaders.
     */
    suspend fun loadAppOpenAd(
        data: AdmobLoadData,
        onLoadSuccess: (AppOpenAd) -> Unit,
        onLoadError: (AdRequestError) -> Unit
    ) {
        withContext(Dispatchers.Main) {
            finishInit(data.activity.applicationContext, onLoadError)
            AppOpenAd.load(
                data.activity,
                data.adUnitId,
                data.adRequest,
                object : AppOpenAd.AppOpenAdLoadCallback() {
                    override fun onAdLoaded(ad: AppOpenAd) {
                        onLoadSuccess.invoke(ad)
                    }

                    override fun onAdFailedToLoad(error: LoadAdError) {
                        onLoadError.invoke(errorMapper.mapError(error.code.toString(), error))
                    }
                })
        }
    }

    private fun setThisDeviceAsTestDeviceIfNeeded(context: Context) {
        // Starts from a new builder rather than the current configuration, so settings made
        // earlier by getAdRequest are not carried into what is set here.
        val requestConfiguration = RequestConfiguration.Builder().setTestDeviceIds(
            listOf(getAdMobTestDeviceId(context))
        ).build()
        MobileAds.setRequestConfiguration(requestConfiguration)
    }

    // AdMob test device id: upper-case hex MD5 of the ANDROID_ID
    private fun getAdMobTestDeviceId(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val digest = MessageDigest.getInstance("MD5")
        // toByteArray encodes the id as UTF-8 before hashing.
        digest.update(androidId.toByteArray())
        // The 16 digest bytes become 32 characters. A byte of -1 formats as "FF", because the
        // formatter treats a negative Byte as unsigned.
        return digest.digest().joinToString("") { "%02X".format(it) }
    }

    /**
     * Builds the request passed to the loaders as data.adRequest.
     */
    fun getAdRequest(
        context: Context,
        ibaProvider: Boolean,
        admobIbaConfigurator: AdmobIbaConfigurator,
        admobPayloadData: AdmobPayloadData,
        rtbRequestId: String? = null
    ): AdRequest {
        val extras = Bundle()

        // Hybrid extras are added only when an RTB request id is given; with null, the extras
        // bundle stays empty apart from whatever the configurator adds.
        if (rtbRequestId != null) {
            Timber.internal("admob").d("Admob: Setting placement_req_id to $rtbRequestId and is_hybrid_setup to true")
            extras.putString("placement_req_id", rtbRequestId)
            extras.putBoolean("is_hybrid_setup", true)
        }

        // Starts from the live global configuration, so settings from earlier calls persist unless
        // the configurator overrides them.
        val requestConfigurationBuilder = MobileAds.getRequestConfiguration().toBuilder()

        val sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        admobIbaConfigurator.setChildDirected(sharedPref, ibaProvider, extras, requestConfigurationBuilder)

        admobIbaConfigurator.setAdContentRating(requestConfigurationBuilder, admobPayloadData)

        // This is a global write, so it affects every later request, not only the one returned
        // here.
        MobileAds.setRequestConfiguration(requestConfigurationBuilder.build())

        // The extras reach only the AdMob adapter, keyed by its class.
        return AdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            .build()
    }

    fun showNativeAd(
        activity: Activity,
        nativeAd: NativeAd,
        nativeAdsMediaContainer: LinearLayout,
        iconView: ImageView,
        titleLabel: TextView,
        callToAction: Button?,
    ) {
        // Inflating with a null parent gives the view no layout params from a parent, which is why
        // they are set explicitly right after.
        @SuppressLint("InflateParams") val adView = activity.layoutInflater.inflate(
            R.layout.google_native_adview,
            null
        ) as NativeAdView
        adView.setLayoutParams(
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        val mediaView = adView.findViewById<MediaView>(R.id.google_native_ad_media_view)

        // mediaView is null-checked because findViewById returns null if the layout lacks that id.
        if (nativeAd.mediaContent != null) {
            mediaView?.mediaContent = nativeAd.mediaContent
        }

        adView.mediaView = mediaView
        adView.iconView = iconView
        adView.headlineView = titleLabel
        adView.callToActionView = callToAction
        // The ad is assigned after all asset views are registered, so the SDK binds it to the full
        // set.
        adView.nativeAd = nativeAd
        nativeAdsMediaContainer.addView(adView)
    }

    /**
     * Created on first use, which happens the first time a load error is mapped.
     */
    internal val errorMapper by lazy {
        AdmobErrorMapper()
    }

    /**
     * Returns at once when already initialised, otherwise either starts the SDK or waits for the
     * call that did.
     */
    suspend fun initialize(context: Context): Boolean {
        if (initCompleted) return true
        // A fresh Job as parent keeps this deferred apart from the caller's scope, so cancelling a
        // waiting caller leaves it pending for the others. Only the first call makes it and starts
        // the SDK; a call that finds it waits for that initialisation instead.
        val inFlight = synchronized(this) { waitForInit.also { if (it == null) waitForInit = CompletableDeferred(Job()) } }
        // A later caller suspends until the first caller's SDK callback completes the deferred,
        // then reports the flag.
        if (inFlight != null) {
            inFlight.await()
            return initCompleted
        }
        // Only the caller that created the deferred gets here. It bridges the SDK's callback into
        // a suspension.
        return withContext(Dispatchers.Default) {
            suspendCancellableCoroutine { cont ->
                MobileAds.initialize(context) { status ->
                    val statusMap = status.adapterStatusMap
                    // Logs each mediation adapter's description and latency from the SDK's status
                    // map.
                    for (adapterClass in statusMap.keys) {
                        val adapterStatus = statusMap[adapterClass]
                        Timber.internal("admob").d(
                            "[AdmobMediation] Adapter name: $adapterClass, Description: "
                                    + adapterStatus?.description + ", Latency: "
                                    + adapterStatus?.latency
                        )
                    }
                    initCompleted = true
                    waitForInit?.complete(Unit)
                    // If the starting caller was cancelled, it is not resumed, but the flag and
                    // the deferred have already been updated for the other callers.
                    if (cont.isActive) cont.resume(true)
                }
            }
        }
    }

    /**
     * Shared entry step of every load function. It reports SDK_NOT_INITIALIZED through onLoadError
     * when initialize returns false.
     */
    internal suspend fun finishInit(appContext: Context, onLoadError: (AdRequestError) -> Unit) {
        // Awaits any in-flight init first, so the initialize call below usually returns from its
        // fast path.
        waitForInit?.await()
        val result = initialize(appContext)
        if (!result) {
            onLoadError.invoke(
                AdRequestError(
                    AdAdapterLoadErrors.SDK_NOT_INITIALIZED,
                    "Admob SDK init failed."
                )
            )
        }
    }


    /**
     * Runs initialisation on the app's task scope without blocking the caller and reports the
     * outcome through the two callbacks.
     */
    fun initializeAdmobAdxSdk(
        appServices: AppServices,
        context: Context,
        onComplete: () -> Unit,
        onFailure: () -> Unit,
    ) {
        appServices.taskExecutorService.scope.launch(Dispatchers.Default) {
            waitForInit?.await()
            val result = initialize(context)
            // Both callbacks run on the main thread, whichever one fires.
            withContext(Dispatchers.Main) {
                if (result) {
                    onComplete.invoke()
                } else {
                    onFailure.invoke()
                }
            }
        }
    }
}
