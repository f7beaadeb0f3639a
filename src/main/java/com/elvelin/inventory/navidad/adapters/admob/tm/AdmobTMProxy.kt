/*
 * Builds AdMob ad requests for the mediation adapter and turns paid-impression values into event
 * maps. getAdRequest gathers network extras in a Bundle, adds mediation-group custom targeting,
 * then rewrites the global MobileAds request configuration with privacy tags, debug overrides and
 * content rating before building. The privacy step also writes or removes a key in the default
 * SharedPreferences. Each request therefore changes process-wide SDK state and stored preferences,
 * not just the returned AdRequest.
 */
package com.elvelin.inventory.navidad.adapters.admob.tm

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle

import androidx.core.content.edit
import androidx.preference.PreferenceManager

import com.elvelin.inventory.navidad.adapters.GoogleUtils
import com.elvelin.inventory.navidad.adapters.admob.AdmobIbaConfigurator
import com.elvelin.inventory.navidad.adapters.admob.payloads.AdmobPayloadData
import com.elvelin.inventory.navidad.adapters.admob.tm.logger.internalAdapter
import com.elvelin.inventory.navidad.adapters.admob.tm.tool.GoogleMediationDebugValues
import com.elvelin.inventory.navidad.core.common.mapOfNotNull
import com.elvelin.inventory.navidad.core.common.DoubleFormatting
import com.elvelin.inventory.navidad.core.events.types.AdInfoEventData
import com.elvelin.inventory.navidad.core.selection.RequestContext
import com.elvelin.sirius.api.UserConsent
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.ResponseInfo

import java.lang.ref.WeakReference

import kotlin.jvm.JvmStatic
import kotlin.math.roundToInt

import timber.log.Timber

object AdmobTMProxy {
    private const val GAD_RDP_KEY = "gad_rdp"

    /**
     * Held weakly so storing an Activity here does not keep it from being garbage-collected;
     * readers must handle a null or cleared reference.
     */
    var activityRef: WeakReference<Activity>? = null


    fun getAdRequest(
        context : Context,
        admobIbaConfigurator: AdmobIbaConfigurator,
        admobPayloadData : AdmobPayloadData,
        rtbRequestId: String? = null,
        requestContext: RequestContext? = null,
        adType : String,
        isChildDirected: Boolean? = null,
        doNotSell: Boolean? = null,
        jurisdiction : UserConsent.Jurisdiction? = null,
        testAds: Boolean  = false,
        mediationGroupKey: String? = null
    ): AdRequest {
        // These extras are attached to the AdMobAdapter at the builder step even when empty, which
        // happens when there is no rtbRequestId and no positive price.
        val bundle = Bundle()
        // A present rtbRequestId marks the request as a hybrid setup and links it to that
        // placement request id.
        if (rtbRequestId != null) {
            logInternal("[$adType]: Setting placement_req_id to $rtbRequestId and is_hybrid_setup to true")
            bundle.putString("placement_req_id", rtbRequestId)
            bundle.putBoolean("is_hybrid_setup", true)
        }
        // Bid extras in cents: external floor and waterfall ceiling.
        if (requestContext != null) {
            // Example: blockFloorPrice null, nonZeroTailMediationScore 0.5 and factor 1.2 give 0.6
            // USD, so rusd is stored as the string "60"; a null part is simply not added.
            val (rusdCents, waterfallCeilingCents) = admobBidExtrasCents(requestContext)
            if (rusdCents != null) {
                logInternal("[$adType]: rusd (external/PD floor)=$rusdCents")
                bundle.putString("rusd", rusdCents.toString())
            }
            if (waterfallCeilingCents != null) {
                logInternal("[$adType]: waterfall_ceiling_usd_cents (PD ceiling)=$waterfallCeilingCents")
                bundle.putString("waterfall_ceiling_usd_cents", waterfallCeilingCents.toString())
            }
        }
        return AdRequest.Builder().apply {
            // AdMob Pro (mediation groups): custom targeting when available
            val mediationTargeting = mediationGroupTargeting(
                requestContext = requestContext,
                mediationGroupKey = mediationGroupKey,
                adType = adType
            )
            // Null means GoogleUtils produced no targeting for this group, so no custom targeting
            // is added.
            if (mediationTargeting != null) {
                val (key, value) = mediationTargeting
                logInternal(
                    "[$adType]: AdMob Pro request: custom targeting $key=$value, groupPrice=${requestContext?.adMobProMediationGroupPrice}"
                )
                addCustomTargeting(key, value)
            }
            // Regulations
            val requestConfigurationBuilder = MobileAds.getRequestConfiguration().toBuilder().apply {
                val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
                // Child Directed and Under Age of Consent
                applyPrivacy(
                    prefs = sharedPrefs,
                    builder = this,
                    isChildDirected = isChildDirected,
                    doNotSell = doNotSell,
                    jurisdiction = jurisdiction,
                    adType = adType
                )
                // Order is privacy tags, then debug overrides, then content rating; if a later
                // step sets the same builder field, its value wins.
                GoogleMediationDebugValues.applyDebugOverrides(
                    context = context,
                    builder = this,
                    adType = adType,
                    testAds = testAds
                )
                admobIbaConfigurator.setAdContentRating(
                    requestConfigurationBuilder = this,
                    admobPayloadData = admobPayloadData
                )
            }
            addNetworkExtrasBundle(AdMobAdapter::class.java, bundle)

            // Used only for the log line below; the Bundle itself is not changed.
            val keysAndValues = bundle.keySet().joinToString(prefix = "{", postfix = "}") { k ->
                "$k=${bundle.get(k)}"
            }
            logInternal("[$adType]: admob request network extras=$keysAndValues")
            // Set globally before build, so it also applies to later requests from any caller in
            // the process.
            MobileAds.setRequestConfiguration(requestConfigurationBuilder.build())
        }.build()
    }

    internal fun mediationGroupTargeting(
        requestContext: RequestContext?,
        mediationGroupKey: String?,
        adType: String = ""
    ): Pair<String, String>? {
        return GoogleUtils.mediationGroupTargeting(requestContext, mediationGroupKey, adType)
    }

    /**
     * External floor (block floor price when set, otherwise the non-zero tail mediation score times its
     * adjustment factor) and AdMob waterfall ceiling, both in cents; non-positive values become null.
     */
    internal fun admobBidExtrasCents(requestContext: RequestContext): Pair<Int?, Int?> {
        // blockFloorPrice wins whenever it is non-null, even at zero. For example, 0.0 becomes 0
        // cents and then null, and the tail score is never consulted.
        val externalFloor = requestContext.blockFloorPrice ?: requestContext.nonZeroTailMediationScore?.let {
            val factor = requestContext.tailMediationAdjustmentFactor ?: 1.0
            it * factor
        }
        val rusdCents = externalFloor?.let { usd ->
            val usdCent = (usd * 100).roundToInt()
            if (usdCent <= 0) null else usdCent
        }
        // The ceiling uses the same cents conversion and the same rule that drops non-positive
        // values.
        val waterfallCeilingCents = requestContext.adMobWaterfallCeil?.let { usd ->
            val usdCent = (usd * 100).roundToInt()
            if (usdCent <= 0) null else usdCent
        }
        return rusdCents to waterfallCeilingCents
    }

    /**
     * Google consent fields:
     * - GDPR/LGPD: TFUA follows child-directed / age flag when provided.
     * - Otherwise: TFCD follows [isChildDirected] only ([doNotSell] must not set child-directed).
     * - Google RDP: [doNotSell] sets or clears [GAD_RDP_KEY] in SharedPreferences.
     */
    internal fun applyPrivacy(
        prefs: SharedPreferences,
        builder: RequestConfiguration.Builder,
        isChildDirected: Boolean?,
        doNotSell: Boolean?,
        jurisdiction: UserConsent.Jurisdiction?,
        adType: String
    ) {
        // GDPR and LGPD use the under-age-of-consent tag, and every other jurisdiction, including
        // null, uses the child-directed tag. A null isChildDirected leaves the builder's existing
        // tag untouched.
        if (jurisdiction == UserConsent.Jurisdiction.GDPR || jurisdiction == UserConsent.Jurisdiction.LGPD) {
            isChildDirected?.let {
                logInternal("[$adType]: Google regulation TFUA isChildDirected=$it")
                builder.setTagForUnderAgeOfConsent(if (it) 1 else 0)
            }
        } else {
            isChildDirected?.let {
                logInternal("[$adType]: Google regulation TFCD isChildDirected=$it")
                builder.setTagForChildDirectedTreatment(if (it) 1 else 0)
            }
        }
        // Only an explicit true stores 1; false and null both remove the key. androidx edit
        // applies the change without blocking by default.
        if (doNotSell == true) {
            logInternal("[$adType]: Google regulation doNotSell=true $GAD_RDP_KEY=1")
            prefs.edit { putInt(GAD_RDP_KEY, 1) }
        } else {
            logInternal("[$adType]: Google regulation doNotSell=$doNotSell clearing $GAD_RDP_KEY")
            prefs.edit { remove(GAD_RDP_KEY) }
        }
    }

    private inline fun logInternal(message: String) {
        // Every message gets the same adapter prefix, so all request logs can be filtered
        // together.
        Timber.internalAdapter.d("[AdmobMediation]$message")
    }
    @JvmStatic
    fun mapImpressionToEventData(data: AdValue, responseInfo: ResponseInfo?): Map<String, Any?> {
        // A blank source name is turned into null, so callers never see an empty revenuePartner
        // string.
        val adSourceName =
            responseInfo?.loadedAdapterResponseInfo?.adSourceName.takeIf { !it.isNullOrBlank() }

        return mapOfNotNull(
            "type" to AdInfoEventData.Type.IMPRESSION_EVENT.systemName,
            "price" to DoubleFormatting.formatToHighPrecision(data.valueMicros.toDouble() / 1000000),
            "pricePrecision" to GoogleUtils.mapPricePrecisionToPrecision(data.precisionType).o7name,
            "priceCurrency" to data.currencyCode,
            "revenuePartner" to adSourceName
        )
    }
}
