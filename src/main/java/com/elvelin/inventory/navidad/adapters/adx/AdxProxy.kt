/*
 * Wraps Google Mobile Ads and Ad Manager SDK calls for the Adx adapters: SDK initialization,
 * request building, and loading or showing banner, MREC, interstitial and rewarded ads.
 * initializeSdk delegates to AdmobProxy's shared initialization and adds timing logs before
 * calling the caller's callbacks. getPublisherAdRequest puts RTB extras, publisher and
 * mediation-group custom targeting and a price target into a request. It also writes privacy
 * settings into the process-wide MobileAds request configuration, which later requests pick up as
 * well. The show helpers do nothing for a null ad, and the loaded checks test only for null.
 */
package com.elvelin.inventory.navidad.adapters.adx

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.preference.PreferenceManager
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.GooglePrivacy
import com.elvelin.inventory.navidad.adapters.GoogleUtils
import com.elvelin.inventory.navidad.adapters.admob.AdmobProxy
import com.elvelin.inventory.navidad.adapters.adx.logger.elapsedInitMs
import com.elvelin.inventory.navidad.adapters.adx.logger.internalAdapter
import com.elvelin.inventory.navidad.adapters.adx.logger.logAdxInit
import com.elvelin.inventory.navidad.adapters.adx.logger.logAdxInitCompleted
import com.elvelin.inventory.navidad.adapters.adx.logger.logAdxInitError
import com.elvelin.inventory.navidad.adapters.adx.logger.startInitTiming
import com.elvelin.inventory.navidad.adapters.adx.payloads.AdxPayloadData
import com.elvelin.inventory.navidad.adapters.adx.placements.AdxPlacementData
import com.elvelin.inventory.navidad.core.selection.RequestContext
import com.elvelin.sirius.api.Vendor
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import timber.log.Timber

// Simple Proxy to call Adx SDK methods

internal object AdxProxy {

    /**
     * The timer starts before delegating, so the elapsed time in either callback's log covers the
     * whole shared init, or almost nothing if it had already finished.
     */
    fun initializeSdk(
        appServices: AppServices,
        context: Context,
        adType: String,
        onComplete: () -> Unit,
        onFailure: () -> Unit
    ) {
        val initStarted = startInitTiming()
        // Logging initCompleted first shows whether this call found the shared SDK already
        // initialized.
        logAdxInit("initializeSdk: start, adType=$adType, alreadyInitialized=${AdmobProxy.initCompleted}")

        AdmobProxy.initializeAdmobAdxSdk(appServices, context, {
            logAdxInitCompleted(adType, success = true, elapsedInitMs(initStarted))
            onComplete()
        }, {
            logAdxInitError("initializeSdk: failed, adType=$adType, elapsed=${elapsedInitMs(initStarted)}ms")
            onFailure()
        })
    }

    /**
     * The SDK needs the ad unit id and sizes set before loadAd, so they are applied in that order
     * inside apply. The view is returned before the load ends; callers attach a listener to learn
     * the result.
     */
    fun loadBannerAd(
        activity: Activity,
        adUnitId: String,
        adSizes: List<AdSize>,
        adRequest: AdManagerAdRequest
    ): AdManagerAdView {
        return AdManagerAdView(activity).apply {
            this.adUnitId = adUnitId
            // Spreads the list into the vararg, so listOf(MEDIUM_RECTANGLE) sets one size.
            setAdSizes(*adSizes.toTypedArray())
            loadAd(adRequest)
        }
    }

    fun loadInterstitialAd(
        activity: Activity,
        adUnitId: String,
        adxLoadCallback: AdManagerInterstitialAdLoadCallback,
        adRequest: AdManagerAdRequest
    ) {
        // Returns nothing; the loaded ad or the error arrives only through adxLoadCallback.
        AdManagerInterstitialAd.load(
            activity,
            adUnitId,
            adRequest,
            adxLoadCallback
        )
    }

    fun showInterstitialAd(
        interstitialAd: AdManagerInterstitialAd?,
        admobShowCallback: FullScreenContentCallback?,
        activity: Activity
    ) {
        // A null ad is a no-op: the callback is not attached, so the caller gets neither a show
        // nor a failure event.
        interstitialAd?.apply {
            setImmersiveMode(true)
            fullScreenContentCallback = admobShowCallback
            show(activity)
        }
    }

    fun loadRewarded(
        activity: Activity,
        adUnitId: String,
        rewardedAdLoadCallback: RewardedAdLoadCallback,
        adRequest: AdManagerAdRequest
    ) {
        // Loads with the application context, while the interstitial load uses the activity
        // itself.
        RewardedAd.load(
            activity.applicationContext,
            adUnitId,
            adRequest,
            rewardedAdLoadCallback
        )
    }

    fun showRewarded(
        activity: Activity,
        rewardedAd: RewardedAd?,
        rewardedAdCallback: OnUserEarnedRewardListener
    ) {
        rewardedAd?.apply {
            setImmersiveMode(true)
            // The reward listener must also implement FullScreenContentCallback, or this cast
            // throws before show runs. One object then gets both the full-screen events and the
            // reward.
            fullScreenContentCallback = rewardedAdCallback as FullScreenContentCallback
            show(activity, rewardedAdCallback)
        }
    }

    fun loadMrecAd(
        activity: Activity,
        adUnitId: String,
        size: AdSize,
        adRequest: AdManagerAdRequest
    ): AdManagerAdView {
        // Wraps the single size in a list so MREC loading reuses the banner path.
        return loadBannerAd(activity, adUnitId, listOf(size), adRequest)
    }

    fun getPublisherAdRequest(
        context: Context,
        appServices: AppServices,
        adxPlacementData: AdxPlacementData?,
        payload: AdxPayloadData,
        adNetwork: String,
        requestContext: RequestContext? = null,
        rtbRequestId: String? = null,
    ): AdManagerAdRequest {
        // Stays empty without rtbRequestId, but it is still attached as network extras below.
        val requestExtras = Bundle()
        if (rtbRequestId != null) {
            Timber.internalAdapter.d("[Adx] request: placement_req_id=$rtbRequestId, is_hybrid_setup=true")
            requestExtras.putString("placement_req_id", rtbRequestId)
            requestExtras.putBoolean("is_hybrid_setup", true)
        }
        val adRequestBuilder = AdManagerAdRequest.Builder()
        // Starts from the current global configuration so settings already there are kept, with
        // privacy applied on top.
        val requestConfigurationBuilder = MobileAds.getRequestConfiguration().toBuilder()
        applyPrivacy(context, appServices, requestConfigurationBuilder)
        adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, requestExtras)
        applyPublisherCustomTargeting(
            adRequestBuilder,
            requestContext?.customParameters,
        )
        setGeneralTargetingParameters(adRequestBuilder, payload)
        // Gives a key/value pair or null; with null, no mediation-group targeting is added.
        GoogleUtils.mediationGroupTargeting(
            requestContext,
            adxPlacementData?.mediationGroupKey,
            adNetwork,
        )?.let { (key, value) ->
            Timber.internalAdapter.d("[Adx] AdMob Pro request: custom targeting $key=$value, groupPrice=${requestContext?.adMobProMediationGroupPrice}")
            adRequestBuilder.addCustomTargeting(key, value)
        }
        // Logs "{}" with no RTB id, or for example "{placement_req_id=r1, is_hybrid_setup=true}"
        // with one.
        Timber.internalAdapter.d(
            "[Adx] request network extras=" +
                requestExtras.keySet().joinToString(prefix = "{", postfix = "}") { extra ->
                    "$extra=${requestExtras.get(extra)}"
                },
        )
        // Written back before the request is built, so this request and all later ones use the
        // updated privacy settings.
        MobileAds.setRequestConfiguration(requestConfigurationBuilder.build())
        return adRequestBuilder.build()
    }

    /**
     * With no stored user consent, both jurisdiction and vendorConsent go to GooglePrivacy as
     * null. Consent is looked up by the Google Ad Manager vendor id.
     */
    private fun applyPrivacy(
        context: Context,
        appServices: AppServices,
        requestConfigurationBuilder: RequestConfiguration.Builder,
    ) {
        GooglePrivacy.apply(
            isChildDirected = appServices.privacyService.isChildDirected(),
            doNotSell = appServices.privacyService.doNotSell.value,
            jurisdiction = appServices.privacyService.userConsent.value?.jurisdiction,
            vendorConsent = appServices.privacyService.userConsent.value?.consents?.get(Vendor.GOOGLE_AD_MANAGER.vendorId),
            vendor = Vendor.GOOGLE_AD_MANAGER,
            builder = requestConfigurationBuilder,
            prefs = PreferenceManager.getDefaultSharedPreferences(context),
        )
    }

    private fun setGeneralTargetingParameters(
        adRequestBuilder: AdManagerAdRequest.Builder,
        adapterPayload: AdxPayloadData
    ) {
        // With no price target, no upr_pb key is added.
        adapterPayload.priceTarget?.also {
            adRequestBuilder.addCustomTargeting("upr_pb", it)
        }
    }

    /**
     * True only means an ad object was delivered; it does not check whether the ad was already
     * shown.
     */
    fun isInterstitialLoaded(interstitialAd: AdManagerInterstitialAd?): Boolean {
        return interstitialAd != null
    }

    fun isRewardedLoaded(rewardedAd: RewardedAd?): Boolean {
        return rewardedAd != null
    }
}
