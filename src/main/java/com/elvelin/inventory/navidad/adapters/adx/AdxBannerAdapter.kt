/*
 * Loads and hands out a single Ad Manager banner view. loadAd builds the request inside a task,
 * waits for SDK initialization through AdxProxy, then loads a view and stores it in
 * publisherAdView with an AdxBannerCallback attached. getAdView later returns that view and
 * reports whether the show succeeded or failed, and cleanupAdapter destroys it. The size queries
 * map the configured banner size onto the framework's BannerAdSizes values.
 */
package com.elvelin.inventory.navidad.adapters.adx

import android.app.Activity
import android.view.View
import com.elvelin.inventory.api.a11.A11BannerAdSize
import com.elvelin.inventory.api.adapter.errors.AdAdapterShowErrors
import com.elvelin.inventory.api.adapter.errors.AdShowError
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.BannerAdSizes
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.GoogleUtils
import com.elvelin.inventory.navidad.adapters.adx.callback.AdxBannerCallback
import com.elvelin.inventory.navidad.adapters.adx.logger.logAdx
import com.elvelin.inventory.navidad.adapters.adx.logger.logAdxError
import com.elvelin.inventory.navidad.adapters.adx.payloads.AdxPayloadData
import com.elvelin.inventory.navidad.adapters.adx.placements.AdxPlacementData
import com.elvelin.inventory.navidad.ads.banners.BannerBaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.adapters.filters.context.AdapterFilterContext
import com.elvelin.inventory.navidad.core.adapters.filters.context.adapterFilterContext
import com.elvelin.inventory.navidad.core.common.RtbRuntimeConfig
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdView

internal open class AdxBannerAdapter(
	creationContext: AdapterCreationContext.Banner,
	appServices: AppServices,
	adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
) : BannerBaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher) {

	private companion object {
		const val AD_TYPE = "Banner"
	}

	override val reportsImpressionLevelRevenue: Boolean = true
	private val a11AdSize: A11BannerAdSize = creationContext.adSize
	/**
	 * Placement and payload are parsed once, at construction, from the creation context and reused
	 * for every load.
	 */
	private val adapterPlacements = AdxPlacementData.makeFrom(creationContext.common.placements)
	private val adapterPayload = AdxPayloadData.makeFrom(creationContext.common.payload)

	/**
	 * This is null until a load completes and again after cleanup; getAdView treats null as not
	 * ready.
	 */
	protected var publisherAdView: AdManagerAdView? = null

	private val errorMapper = AdxErrorMapper()

	override fun loadAd(activity: Activity) {
		super.loadAd(activity)

		// The work runs as a task on taskExecutorService, queued only after super.loadAd has run.
		taskExecutorService.executeTask {
			val adUnitId = adapterPlacements.placement
			val adSize = GoogleUtils.calculateAdmobBannerSize(activity, appServices, a11AdSize)
			// Adaptive sizes offer AdSize.BANNER as a second candidate so that a standard banner
			// can still be served; a standard size offers only the computed size.
			val candidates = when (a11AdSize) {
				is A11BannerAdSize.AnchoredAdaptive -> listOf(adSize, AdSize.BANNER)
				is A11BannerAdSize.InlineAdaptive -> listOf(adSize, AdSize.BANNER)
				else -> listOf(adSize)
			}
			// Only hybrid placements attach the latest banner RTB request id; otherwise null goes
			// to the request builder.
			val rtbRequestId = if (adapterPlacements.hybrid) {
				RtbRuntimeConfig.getLatestRequestId(AdTypes.BANNER)
			} else {
				null
			}

			logAdx(
				AD_TYPE,
				"loadAd: placement=$adUnitId, adSize=$adSize, hybrid=${adapterPlacements.hybrid}, rtbRequestId=$rtbRequestId",
			)

			val adRequest = AdxProxy.getPublisherAdRequest(
				context = activity.applicationContext,
				appServices = appServices,
				adxPlacementData = adapterPlacements,
				payload = adapterPayload,
				adNetwork = adNetworkName,
				requestContext = requestContext,
				rtbRequestId = rtbRequestId,
			)
			// The view is created only once initialization completes. On failure the load fails
			// with code "0", which AdxErrorMapper maps to SDK_INTERNAL_ERROR because
			// AdRequest.ERROR_CODE_INTERNAL_ERROR is 0.
			AdxProxy.initializeSdk(
				appServices = appServices,
				context = activity,
				adType = AD_TYPE,
				onComplete = {
					val newAdView = AdxProxy.loadBannerAd(
						activity = activity,
						adUnitId = adUnitId,
						adSizes = candidates,
						adRequest = adRequest,
					)
					publisherAdView = newAdView
					newAdView.adListener = AdxBannerCallback(this, newAdView, AD_TYPE)
				},
				onFailure = {
					logAdxError(AD_TYPE, "loadAd: Adx was not initialized")
					invokeAdLoadFailed(errorMapper.mapError("0", "Adx was not initialized", null))
				},
			)
		}
	}

	override fun getAdView(): View? {
		val result = publisherAdView
		logAdx(AD_TYPE, "getAdView: hasView=${result != null}")
		// Returning the view counts as the show, so invokeAdShown fires here. When there is no
		// view, a show-failed event with AD_NOT_READY fires and the method returns null.
		return if (result != null) {
			invokeAdShown()
			result
		} else {
			logAdxError(AD_TYPE, "getAdView: ad not ready")
			invokeAdShowFailed(
				AdShowError(
					AdAdapterShowErrors.AD_NOT_READY,
					"Adx failed to show Banner ad. View was empty.",
				),
			)
			null
		}
	}

	override fun cleanupAdapter() {
		logAdx(AD_TYPE, "cleanupAdapter")
		// Destroying the view and clearing the reference means a later getAdView reports not ready
		// instead of returning a destroyed view.
		publisherAdView?.destroy()
		publisherAdView = null
	}

	/**
	 * This is built fresh on each read. The ad unit id prefers adUnit and falls back to the
	 * request context's unit, and the storage cap is fixed at 1.
	 */
	override val filterContext: AdapterFilterContext get() = adapterFilterContext {
		loadCount = numOfFetchCalls.get()
		providerNetworkName = adNetworkName
		adUnitId = adUnit?.id ?: requestContext?.adUnit?.id!!
		storageCount = this@AdxBannerAdapter.storageCount
		storageCap = 1
	}

	/**
	 * Both adaptive kinds fill the parent, while the standard size stays NORMAL.
	 */
	override fun getBannerAdSize(activity: Activity): BannerAdSizes = when (a11AdSize) {
		is A11BannerAdSize.AnchoredAdaptive -> BannerAdSizes.FIT_PARENT
		is A11BannerAdSize.InlineAdaptive -> BannerAdSizes.FIT_PARENT
		A11BannerAdSize.Standard -> BannerAdSizes.NORMAL
	}

	/**
	 * Recomputes the Google size for this activity, writes its width and height in dp onto
	 * MAX_ADAPTIVE, and returns that value.
	 */
	override fun getBannerMaxAdSize(activity: Activity): BannerAdSizes {
		val adSize = GoogleUtils.calculateAdmobBannerSize(activity, appServices, a11AdSize)
		val adapterAdSize = BannerAdSizes.MAX_ADAPTIVE
		adapterAdSize.heightDp = adSize.height
		adapterAdSize.widthDp = adSize.width
		return adapterAdSize
	}
}
