/*
 * Adds this device's hashed id to, or removes it from, the test device ids of a
 * RequestConfiguration builder, depending on testAds. The hash is computed from ANDROID_ID. The
 * builder is changed, and a log line written, only when the list actually changes.
 */
package com.elvelin.inventory.navidad.adapters.admob.tm.tool

import android.content.Context
import android.provider.Settings
import com.elvelin.felis.base.logger.internal
import com.google.android.gms.ads.RequestConfiguration
import timber.log.Timber
import java.security.MessageDigest
import java.util.Locale

internal object GoogleMediationDebugValues {
    fun applyDebugOverrides(
        context: Context, builder: RequestConfiguration.Builder, adType: String, testAds: Boolean
    ) {
        val deviceId = getDeviceIdForAdMobTestAds(context)
        // When no id can be derived, the builder is left as it is.
        if (!deviceId.isNullOrBlank()) {
            // Building the configuration is only a way to read the ids already set on the builder.
            val currentIds = builder.build().testDeviceIds
            val updatedIds = if (testAds) {
                (currentIds + deviceId).distinct()
            } else {
                currentIds.filterNot { it == deviceId }
            }
            // List equality skips the setter and the log line when adding or removing changed
            // nothing.
            if (updatedIds != currentIds) {
                builder.setTestDeviceIds(updatedIds)
                Timber.internal(
                    "admob-med"
                ).d("[AdmobMediation][$adType] testDeviceIds updated: $updatedIds")
            }
        }
    }

    // Upper-case MD5 hex of ANDROID_ID, the form used for test device ids.
    private fun getDeviceIdForAdMobTestAds(context: Context): String? {
        val androidId = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ANDROID_ID
        ) ?: return null
        // Any failure while hashing yields null, which leaves the builder unchanged.
        return runCatching {
            val digest = MessageDigest.getInstance("MD5")
            val hash = digest.digest(androidId.toByteArray())
            hash.joinToString(separator = "") { byte ->
                Integer.toHexString((byte.toInt() and 0xFF) or 0x100).substring(1, 3)
            }.uppercase(Locale.ROOT)
        }.getOrNull()
    }
}
