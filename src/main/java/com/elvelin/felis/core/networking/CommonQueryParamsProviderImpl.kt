/*
 * Builds the map of common query parameters sent with network requests, from the app key, app and
 * device info, the current uid and the configured client country. Each call to generateParams
 * fills a fresh map, reads the config synchronously, logs the result and then merges test add-on
 * parameters over it.
 */
package com.elvelin.felis.core.networking

import android.content.Context
import androidx.core.content.res.ResourcesCompat
import com.elvelin.felis.base.logger.internal
import com.elvelin.felis.core.config.Config
import com.elvelin.felis.core.info.EnvironmentInfo
import com.elvelin.felis.core.info.ScreenProperties
import com.elvelin.felis.core.info.UidProvider
import com.elvelin.felis.core.networking.connectivity.ConnectivityObserver
import com.elvelin.felis.core.networking.util.AppKeyHolder
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.runBlocking
import timber.log.Timber

internal class CommonQueryParamsProviderImpl @Inject constructor(
    private val context: Context,
    private val config: Config,
    private val environmentInfo: EnvironmentInfo,
    private val connectivityObserver: ConnectivityObserver
) : CommonQueryParamsProvider {

    @Suppress("MagicNumber")
    override fun generateParams(): Map<String, Any?> {
        val result = mutableMapOf<String, Any?>()
        // runBlocking blocks the calling thread until the suspend config read finishes; a missing
        // general config yields a null country code.
        val clientCountryCode = runBlocking { config.getGeneral()?.clientCountryCode }
        result["aK"] = AppKeyHolder.appKey
        result["aV"] = environmentInfo.appVersionName
        result["lV"] = "3.2.8"
        // The "u" key is left out entirely, not set to null, when no uid is available yet.
        UidProvider.uid.value?.let {
            result["u"] = it
        }
        result["aId"] = environmentInfo.backendAppId
        result["oV"] = environmentInfo.deviceInfo.osVersion
        result["dM"] = environmentInfo.deviceInfo.model
        // With no configured country and a device country of "DE", "cCO" is absent while "cCF"
        // becomes "DE".
        clientCountryCode?.let {
            result["cCO"] = it
        }
        // Fall back to the device country when the config has no client country code
        result["cCF"] = clientCountryCode ?: environmentInfo.countryCode
        result["sdk"] = environmentInfo.deviceInfo.osSdk.toString()

        Timber.internal("config").d("Request parameters: $result")

        // The plus operator returns a new map in which add-on entries replace any same-named keys
        // from result.
        return result + TestQueryParameters.addOnParameters
    }

    private fun getAnonymousIpType(): String {
        return when {
            // Proxy is checked before VPN, so when both are in use the result is "p".
            connectivityObserver.isProxyInUse() -> "p"
            connectivityObserver.isVpnInUse() -> "v"
            else -> "n"
        }
    }

    @Suppress("MagicNumber", "BracesOnWhenStatements")
    private fun HashMap<String, Any?>.addScreenSize(screenSize: ScreenProperties) {
        put("dW", screenSize.width)
        put("dH", screenSize.height)
        put(
            "sSF",
            ResourcesCompat.getFloat(context.resources, com.elvelin.inventory.navidad.R.dimen.felis_be_screen_scale_factor).toString()
        )
        // Locale.ENGLISH keeps ASCII digits on any device locale; size 3 and dpi 480 give "3,480".
        put("sSFa", String.format(Locale.ENGLISH, "%d,%d", screenSize.size, screenSize.dpi))
    }
}
