/*
 * Helpers for the Google Mobile Ads adapter: resolving mediation group targeting for a request,
 * recognising house campaigns, registering this device as a test device, turning AdValue data into
 * impression event fields, and choosing banner sizes. calculateAdmobBannerSize turns an A11 size
 * choice into a Google AdSize, and getBannerMaxAdSize calls it and copies the measured size onto
 * the BannerAdSizes value it returns. registerTestDevice changes the global MobileAds request
 * configuration.
 */
package com.elvelin.inventory.navidad.adapters

import android.app.Activity
import android.content.Context
import android.provider.Settings
import com.elvelin.felis.base.logger.internal
import com.elvelin.inventory.api.a11.A11BannerAdSize
import com.elvelin.inventory.api.a11.A11ModalAdSize
import com.elvelin.inventory.api.a11.A11MrecSize
import com.elvelin.inventory.api.core.BannerAdSizes
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.core.common.DoubleFormatting
import com.elvelin.inventory.navidad.core.common.getDp
import com.elvelin.inventory.navidad.core.common.mapOfNotNull
import com.elvelin.inventory.navidad.core.events.types.AdInfoEventData
import com.elvelin.inventory.navidad.core.selection.RequestContext
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.ResponseInfo
import java.security.MessageDigest
import timber.log.Timber

object GoogleUtils {
    private const val TAG = "google"

    /**
     * Resolve mediation group targeting for an ad-unit request.
     * Returns (mediationGroupKey, mediationGroupId) when the RequestContext targets a group
     * AND a mediationGroupKey is configured. If the RequestContext targets a group but mGK is missing,
     * logs the message and returns null (untargeted request). Returns null when the RequestContext
     * doesn't target a group.
     */
    fun mediationGroupTargeting(
        requestContext: RequestContext?,
        mediationGroupKey: String?,
        adType: String = "",
    ): Pair<String, String>? {
        // A null context or group id returns null before the key is checked, so no error is logged
        // in that case.
        val mediationGroupId = requestContext?.adMobProMediationGroupId ?: return null
        // Blank keys count as missing, so a group target with a key of spaces logs an error and
        // yields null.
        if (mediationGroupKey.isNullOrBlank()) {
            Timber.internal(TAG).e("[$adType]: ERROR mediation group target=$mediationGroupId but no mGK configured; request goes out untargeted")
            return null
        }
        return mediationGroupKey to mediationGroupId
    }

    /**
     * GAM house campaigns have a `line_item_id` in ResponseInfo.
     */
    fun isGamHouseCampaign(responseInfo: ResponseInfo?): Boolean =
        responseInfo?.responseExtras?.get("line_item_id") != null

    fun registerTestDevice(context: Context) {
        val id =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // The ANDROID_ID is MD5-hashed and rendered as uppercase hex, two digits per byte, giving
        // a 32-character id.
        val hashedId =
            MessageDigest.getInstance("MD5").digest(id.toByteArray()).joinToString("") {
                "%02X".format(it)
            }
        Timber.internal(TAG).d("Registering Google test device $hashedId")
        // Starting from the current configuration keeps its other settings, while the test device
        // list is replaced rather than added to.
        val config = MobileAds.getRequestConfiguration()
            .toBuilder()
            .setTestDeviceIds(listOf(hashedId))
            .build()
        MobileAds.setRequestConfiguration(config)
    }

    fun mapPricePrecisionToPrecision(value: Int?): AdInfoEventData.PricePrecision =
        when (value) {
            AdValue.PRECISION_PRECISE -> AdInfoEventData.PricePrecision.PRECISE
            AdValue.PRECISION_ESTIMATED -> AdInfoEventData.PricePrecision.ESTIMATED
            AdValue.PRECISION_PUBLISHER_PROVIDED -> AdInfoEventData.PricePrecision.MANUAL
            AdValue.PRECISION_UNKNOWN -> AdInfoEventData.PricePrecision.UNKNOWN
            else -> AdInfoEventData.PricePrecision.UNKNOWN
        }

    /**
     * valueMicros is divided by 1,000,000, so 1,500,000 micros becomes a price of 1.5 before
     * formatting, and a blank ad source name is turned into null, the same as a missing one.
     */
    fun mapImpressionToEventData(
        data: AdValue,
        responseInfo: ResponseInfo?,
    ): Map<String, String> =
        mapOfNotNull(
            "type" to AdInfoEventData.Type.IMPRESSION_EVENT.systemName,
            "price" to DoubleFormatting.formatToHighPrecision(data.valueMicros.toDouble() / 1000000.0),
            "pricePrecision" to mapPricePrecisionToPrecision(data.precisionType).o7name,
            "priceCurrency" to data.currencyCode,
            "revenuePartner" to responseInfo?.loadedAdapterResponseInfo?.adSourceName?.ifBlank {
                null
            },
        )

    fun calculateAdmobBannerSize(
        activity: Activity,
        appServices: AppServices,
        a11AdSize: A11ModalAdSize,
    ): AdSize =
        when (a11AdSize) {
            is A11BannerAdSize.AnchoredAdaptive -> {
                // An explicit widthDp wins; otherwise the available banner width from AppServices
                // is converted to dp with getDp, and the same fallback is used in both inline
                // branches.
                AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                    activity,
                    a11AdSize.widthDp
                        ?: getDp(appServices.getAvailableBannerWidth(activity)),
                )
            }
            is A11BannerAdSize.InlineAdaptive -> {
                // With a maxHeightDp the inline banner is capped at that height; without one, the
                // size is chosen for the current orientation.
                a11AdSize.maxHeightDp?.let {
                    AdSize.getInlineAdaptiveBannerAdSize(
                        a11AdSize.widthDp
                            ?: getDp(appServices.getAvailableBannerWidth(activity)),
                        it,
                    )
                } ?: run {
                    AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(
                        activity,
                        a11AdSize.widthDp
                            ?: getDp(appServices.getAvailableBannerWidth(activity)),
                    )
                }
            }
            // Standard and MREC map to Google's fixed BANNER and MEDIUM_RECTANGLE sizes, with no
            // width lookup.
            A11BannerAdSize.Standard -> {
                AdSize.BANNER
            }
            A11MrecSize -> {
                AdSize.MEDIUM_RECTANGLE
            }
        }

    fun getBannerMaxAdSize(
        activity: Activity,
        appServices: AppServices,
        a11AdSize: A11ModalAdSize,
    ): BannerAdSizes {
        // The size is measured first so its actual dp dimensions can be copied onto the returned
        // BannerAdSizes value.
        val size = calculateAdmobBannerSize(activity, appServices, a11AdSize)

        return when (a11AdSize) {
            is A11BannerAdSize.AnchoredAdaptive -> {
                // Both adaptive cases return MAX_ADAPTIVE with heightDp and widthDp set from the
                // AdSize just computed.
                BannerAdSizes.MAX_ADAPTIVE.apply {
                    heightDp = size.height
                    widthDp = size.width
                }
            }
            is A11BannerAdSize.InlineAdaptive -> {
                BannerAdSizes.MAX_ADAPTIVE.apply {
                    heightDp = size.height
                    widthDp = size.width
                }
            }
            A11BannerAdSize.Standard -> {
                // Standard returns NORMAL without copying any dimensions.
                BannerAdSizes.NORMAL
            }
            A11MrecSize -> {
                // MREC returns FIT_PARENT carrying the medium rectangle's width and height.
                BannerAdSizes.FIT_PARENT.apply {
                    heightDp = size.height
                    widthDp = size.width
                }
            }
        }
    }
}
