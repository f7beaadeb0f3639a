/*
 * Runs external provider proxies as engine ad adapters. Each format adapter creates one
 * ProxyDriver around its proxy and passes load, cleanup and revenue reporting through to it. The
 * driver registers itself as the proxy's callback, so reports from the proxy come back as the base
 * adapter's invoke events. A load first initialises the proxy and starts the suspending proxy load
 * only after initialisation succeeds. Splash and native adapters store the show callback before
 * posting the show to the main thread. Splash, native, banner and MREC adapters add a revenue
 * event after each impression.
 */
package com.elvelin.inventory.navidad.core.adapters.proxy

import android.app.Activity
import android.view.View
import com.elvelin.inventory.api.adapter.AdProviderProxy
import com.elvelin.inventory.api.adapter.AdProviderProxyCallback
import com.elvelin.inventory.api.adapter.BannerAdProviderProxy
import com.elvelin.inventory.api.adapter.FullpageAdProviderProxy
import com.elvelin.inventory.api.adapter.InitStatus
import com.elvelin.inventory.api.adapter.MrecAdProviderProxy
import com.elvelin.inventory.api.adapter.NativeAdPlaceholderViews
import com.elvelin.inventory.api.adapter.NativeAdProviderProxy
import com.elvelin.inventory.api.adapter.SplashAdProviderProxy
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.api.adapter.errors.AdShowError
import com.elvelin.inventory.api.core.BannerAdSizes
import com.elvelin.inventory.api.core.LegislationData
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.ads.banners.BannerBaseAdAdapter
import com.elvelin.inventory.navidad.ads.interstitials.InterstitialBaseAdAdapter
import com.elvelin.inventory.navidad.ads.mrec.MrecBaseAdAdapter
import com.elvelin.inventory.navidad.ads.natives.NativeAdAdapter
import com.elvelin.inventory.navidad.ads.rewarded.RewardedBaseAdAdapter
import com.elvelin.inventory.navidad.ads.splash.SplashAdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapterShowCallback
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.BaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import kotlinx.coroutines.launch

/**
 * Drives [proxy] for [adapter]: a load inits the proxy, then runs its suspending load in the
 * adapter's scope; what the proxy reports becomes the adapter's events.
 */
internal class ProxyDriver<P : AdProviderProxy>(val proxy: P, private val adapter: BaseAdAdapter) : AdProviderProxyCallback {

    /**
     * The proxy is initialised with the application context and a new LegislationData. Only the
     * Initialized status leads to a load; any other status, and the second callback, do nothing.
     */
    fun load(activity: Activity) = proxy.init(activity.applicationContext, LegislationData(), { status ->
        when (status) {
            // The load runs in the adapter's coroutine scope because proxy.load suspends. The
            // driver passes itself as the callback, so the proxy's reports reach the overrides
            // below.
            InitStatus.Initialized -> adapter.taskExecutorService.scope.launch { proxy.load(activity, this@ProxyDriver) }
        }
    }, {})

    override fun adLoaded() = adapter.invokeAdLoaded()
    override fun adLoadFailed(error: AdRequestError) = adapter.invokeAdLoadFailed(error)
    override fun adShown() = adapter.invokeAdShown()
    override fun adShowFailed(error: AdShowError) = adapter.invokeAdShowFailed(error)
    /**
     * The proxy's impression becomes the adapter's shown callback, which several subclasses below
     * extend to report revenue. This is separate from adShown, which maps to invokeAdShown.
     */
    override fun adImpression() = adapter.invokeAdShownCallback()
    override fun adClicked() = adapter.invokeAdClicked()
    /**
     * Every close from the proxy is reported as a dismissal by an engaged user.
     */
    override fun adClosed() = adapter.invokeAdDismissed(userEngaged = true)
    /**
     * A reward from the proxy is reported as ad completion.
     */
    override fun adRewarded() = adapter.invokeAdCompleted()

    /** The impression's revenue report. */
    override fun saveAdditionalParams(params: Map<String, String>) {
        // If there is no request context, the params are not kept.
        adapter.requestContext?.extraParams = params
    }
}

/**
 * This is a full-screen interstitial. Load and cleanup go to the driver, and the show calls the
 * proxy on the caller's thread. Its impression does not add a revenue event.
 */
internal class ProxyInterstitialAdapter(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    dispatcher: AdAdapterCallbackDispatcher,
    proxy: FullpageAdProviderProxy,
) : InterstitialBaseAdAdapter(creationContext, appServices, dispatcher) {
    private val driver = ProxyDriver(proxy, this)
    /**
     * The value is read from the proxy on every access, not cached.
     */
    override val reportsImpressionLevelRevenue get() = driver.proxy.reportsImpressionLevelRevenue
    override fun loadAd(activity: Activity) = driver.load(activity)
    override fun showAd(activity: Activity) = driver.proxy.show(activity)
    override fun cleanupAdapter() = driver.proxy.clean()
}

/**
 * This is a rewarded full-screen ad, with the same delegation as the interstitial. The reward
 * arrives through the driver's adRewarded.
 */
internal class ProxyRewardedAdapter(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    dispatcher: AdAdapterCallbackDispatcher,
    proxy: FullpageAdProviderProxy,
) : RewardedBaseAdAdapter(creationContext, appServices, dispatcher) {
    private val driver = ProxyDriver(proxy, this)
    override val reportsImpressionLevelRevenue get() = driver.proxy.reportsImpressionLevelRevenue
    override fun loadAd(activity: Activity) = driver.load(activity)
    override fun showAd(activity: Activity) = driver.proxy.show(activity)
    override fun cleanupAdapter() = driver.proxy.clean()
}

/** An app-open ad; shown on the main thread, its impression brings its revenue. */
internal class ProxySplashAdapter(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    dispatcher: AdAdapterCallbackDispatcher,
    proxy: SplashAdProviderProxy,
) : BaseAdAdapter(creationContext, appServices, dispatcher), SplashAdAdapter {
    private val driver = ProxyDriver(proxy, this)
    override val reportsImpressionLevelRevenue get() = driver.proxy.reportsImpressionLevelRevenue
    override fun loadAd(activity: Activity) = driver.load(activity)
    override fun cleanupAdapter() = driver.proxy.clean()

    override fun show(activity: Activity, adAdapterShowCallback: AdAdapterShowCallback) {
        // The callback is stored before the show is posted, so reports the proxy sends during the
        // show reach this show's caller.
        adAdapterCallbackDispatcher.showCallback = adAdapterShowCallback
        taskExecutorService.executeTaskOnMainThread { driver.proxy.show(activity) }
    }

    override fun invokeAdShownCallback() {
        super.invokeAdShownCallback()
        // Revenue is reported only after the base shown callback has run for the impression.
        invokeAdRevenue()
    }
}

/** A native ad drawn into the host's views on the main thread; its impression brings its revenue. */
internal class ProxyNativeAdapter(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    dispatcher: AdAdapterCallbackDispatcher,
    proxy: NativeAdProviderProxy,
) : BaseAdAdapter(creationContext, appServices, dispatcher), NativeAdAdapter {
    private val driver = ProxyDriver(proxy, this)
    override val reportsImpressionLevelRevenue get() = driver.proxy.reportsImpressionLevelRevenue
    override fun loadAd(activity: Activity) = driver.load(activity)
    override fun cleanupAdapter() = driver.proxy.clean()

    override fun show(activity: Activity, placeholderViews: NativeAdPlaceholderViews, adAdapterShowCallback: AdAdapterShowCallback) {
        // The callback is stored first so the proxy's reports during the show reach this caller.
        // The views are then filled on the main thread.
        adAdapterCallbackDispatcher.showCallback = adAdapterShowCallback
        taskExecutorService.executeTaskOnMainThread { driver.proxy.show(activity, placeholderViews) }
    }

    /**
     * Closing is posted to the main thread, the same as the show.
     */
    override fun closeAd() = taskExecutorService.executeTaskOnMainThread { driver.proxy.closeAd() }

    override fun invokeAdShownCallback() {
        super.invokeAdShownCallback()
        invokeAdRevenue()
    }
}

/** A banner of the unit's size; its view is the proxy's, and its impression brings its revenue. */
internal class ProxyBannerAdapter(
    creationContext: AdapterCreationContext.Banner,
    appServices: AppServices,
    dispatcher: AdAdapterCallbackDispatcher,
    proxy: BannerAdProviderProxy,
) : BannerBaseAdAdapter(creationContext, appServices, dispatcher) {
    /**
     * The unit's size is given to the proxy when the adapter is built, before any load. apply
     * returns the proxy itself to the driver.
     */
    private val driver = ProxyDriver(proxy.apply { setupAdSize(creationContext.adSize) }, this)
    override val reportsImpressionLevelRevenue get() = driver.proxy.reportsImpressionLevelRevenue
    override fun cleanupAdapter() = driver.proxy.clean()
    /**
     * Each call asks the proxy for its view again.
     */
    override fun getAdView(): View? = driver.proxy.show()
    override fun getBannerAdSize(activity: Activity): BannerAdSizes = driver.proxy.getBannerSize(activity)

    /** The proxy's largest size, or its sizing when it names none. */
    override fun getBannerMaxAdSize(activity: Activity): BannerAdSizes =
        driver.proxy.getBannerMaxSize(activity) ?: driver.proxy.getBannerSize(activity)

    /**
     * Unlike the other adapters, the base load logic runs first, and only then does the proxy
     * start loading.
     */
    override fun loadAd(activity: Activity) {
        super.loadAd(activity)
        driver.load(activity)
    }

    override fun invokeAdShownCallback() {
        super.invokeAdShownCallback()
        invokeAdRevenue()
    }
}

/** An MREC whose view is the proxy's; closing it ends its show. Its impression brings its revenue. */
internal class ProxyMrecAdapter(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    dispatcher: AdAdapterCallbackDispatcher,
    proxy: MrecAdProviderProxy,
) : MrecBaseAdAdapter(creationContext, appServices, dispatcher) {
    private val driver = ProxyDriver(proxy, this)
    override val reportsImpressionLevelRevenue get() = driver.proxy.reportsImpressionLevelRevenue
    override fun loadAd(activity: Activity) = driver.load(activity)
    override fun cleanupAdapter() = driver.proxy.clean()
    override fun getAdView(): View? = driver.proxy.show()

    /**
     * The dismissal is reported here, on the caller's thread, right after the proxy closes the ad.
     */
    override fun closeAd() {
        driver.proxy.closeAd()
        invokeAdDismissed(userEngaged = true)
    }

    override fun invokeAdShownCallback() {
        super.invokeAdShownCallback()
        // As with the other view ads, revenue follows the base shown callback.
        invokeAdRevenue()
    }
}
