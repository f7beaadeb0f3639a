/*
 * Supplies one factory per ad type for the AdMob SDK, each building that type's adapter. The
 * sealed base fixes the values that all six share: not a static integration, implementation id
 * "DEFAULT" and sdk id "google_admob". Each subclass sets only adType and the adapter class. Every
 * create call returns a new adapter built from the placements, payload, IBA flag and the factory's
 * AppServices. serverUrl is accepted but no subclass passes it on.
 */
package com.elvelin.inventory.navidad.adapters.admob

import com.elvelin.inventory.api.adapter.AdProviderProxy
import com.elvelin.inventory.api.adapter.AdProviderProxyFactory
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.navidad.AppServices

sealed class AdmobFactory : AdProviderProxyFactory {

    override val isStaticIntegration = false
    override val implementationId = "DEFAULT"
    /**
     * This is the same id the banner adapter hands to its IBA configurator.
     */
    override val sdkId = "google_admob"

    class Banner(val appServices: AppServices) : AdmobFactory() {
        override val adType = AdTypes.BANNER
        override fun create(
            placements: Map<String, String>,
            payload: Map<String, Any?>,
            isIba: Boolean,
            serverUrl: String?,
        ): AdProviderProxy {
            // A new adapter per call, so separate loads do not share a view or callback.
            return AdmobBannerAdapter(placements, payload, isIba, appServices)
        }
    }

    class Interstitial(val appServices: AppServices) : AdmobFactory() {
        override val adType = AdTypes.INTERSTITIAL
        override fun create(
            placements: Map<String, String>,
            payload: Map<String, Any?>,
            isIba: Boolean,
            serverUrl: String?,
        ): AdProviderProxy {
            return AdmobInterstitialAdapter(placements, payload, isIba, appServices)
        }
    }

    class Mrec(val appServices: AppServices) : AdmobFactory() {
        override val adType = AdTypes.MREC
        override fun create(
            placements: Map<String, String>,
            payload: Map<String, Any?>,
            isIba: Boolean,
            serverUrl: String?,
        ): AdProviderProxy {
            return AdmobMrecAdapter(placements, payload, isIba, appServices)
        }
    }

    class Native(val appServices: AppServices) : AdmobFactory() {
        override val adType = AdTypes.NATIVE
        override fun create(
            placements: Map<String, String>,
            payload: Map<String, Any?>,
            isIba: Boolean,
            serverUrl: String?,
        ): AdProviderProxy {
            return AdmobNativeAdapter(placements, payload, isIba, appServices)
        }
    }

    class Rewarded(val appServices: AppServices) : AdmobFactory() {
        override val adType = AdTypes.REWARDED
        override fun create(
            placements: Map<String, String>,
            payload: Map<String, Any?>,
            isIba: Boolean,
            serverUrl: String?,
        ): AdProviderProxy {
            return AdmobRewardedAdapter(placements, payload, isIba, appServices)
        }
    }

    /**
     * As in the other subclasses, only adType and the constructed adapter differ.
     */
    class Splash(val appServices: AppServices) : AdmobFactory() {
        override val adType = AdTypes.SPLASH
        override fun create(
            placements: Map<String, String>,
            payload: Map<String, Any?>,
            isIba: Boolean,
            serverUrl: String?,
        ): AdProviderProxy {
            return AdmobSplashAdapter(placements, payload, isIba, appServices)
        }
    }
}
