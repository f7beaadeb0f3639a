/*
 * Updates the process-wide Mobile Ads request configuration. It reads the current configuration,
 * has the configurator apply content rating and then child-directed settings to a builder, and
 * writes the result back in one call. The steps must run in that order; the setter replaces the
 * whole configuration.
 */
package com.elvelin.inventory.navidad.adapters.admobhb

import android.content.Context
import android.os.Bundle
import androidx.preference.PreferenceManager
import com.elvelin.felis.base.logger.internal
import com.elvelin.inventory.navidad.adapters.admob.AdmobIbaConfigurator
import com.elvelin.inventory.navidad.adapters.admob.payloads.AdmobPayloadData
import com.google.android.gms.ads.MobileAds
import timber.log.Timber

internal object AdmobHBPrivacy {
    fun setPrivacy(ibaConfigurator: AdmobIbaConfigurator, adapterPayload: AdmobPayloadData, context: Context, isIba: Boolean) {
        Timber.internal("admobhb").d("AdmobHB starting contentRating configuration")
        // Starting from the current configuration keeps any settings this method does not touch.
        val requestConfigurationBuilder = MobileAds.getRequestConfiguration().toBuilder()
        Timber.internal("admobhb").d("AdmobHB ending contentRating configuration")
        ibaConfigurator.setAdContentRating(requestConfigurationBuilder, adapterPayload)

        Timber.internal("admobhb").d("AdmobHB starting privacy configuration")
        // Default shared preferences and the isIba flag are handed to the configurator for the
        // child-directed setting.
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val networkExtras: Bundle = Bundle()
        ibaConfigurator.setChildDirected(defaultSharedPreferences, isIba, networkExtras, requestConfigurationBuilder)
        Timber.internal("admobhb").d("AdmobHB ending privacy configuration")

        Timber.internal("admobhb").d("AdmobHB persisting configuration to admob")
        // The setting is global, so it affects every later Mobile Ads request in the app, not just
        // this adapter's.
        MobileAds.setRequestConfiguration(requestConfigurationBuilder.build())
        Timber.internal("admobhb").d("AdmobHB persisting configuration to admob - complete")
    }
}
