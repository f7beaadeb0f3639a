/*
 * Applies a user's privacy choices to Google ads: the child flag is set on the caller's
 * RequestConfiguration.Builder, and the do-not-sell flag is kept in SharedPreferences under the
 * gad_rdp key. Nothing here builds the configuration, so the caller owns the builder and what
 * happens to it next.
 */
package com.elvelin.inventory.navidad.adapters

import android.content.SharedPreferences
import androidx.core.content.edit
import com.elvelin.felis.base.logger.internal
import com.elvelin.sirius.api.UserConsent
import com.elvelin.sirius.api.Vendor
import com.google.android.gms.ads.RequestConfiguration
import timber.log.Timber

object GooglePrivacy {
    private const val TAG = "google"
    private const val GAD_RDP_KEY = "gad_rdp"

    fun apply(
        isChildDirected: Boolean?,
        doNotSell: Boolean?,
        jurisdiction: UserConsent.Jurisdiction?,
        vendorConsent: Boolean?,
        vendor: Vendor,
        builder: RequestConfiguration.Builder,
        prefs: SharedPreferences,
    ) {
        // Under GDPR or LGPD the child flag is sent as tag for under age of consent; any other or
        // null jurisdiction uses child-directed treatment instead.
        val needsUnderAgeOfConsent = jurisdiction == UserConsent.Jurisdiction.GDPR ||
            jurisdiction == UserConsent.Jurisdiction.LGPD

        // A null isChildDirected leaves both tags untouched on the builder; true maps to 1 and
        // false to 0.
        isChildDirected?.let { child ->
            val tag = if (child) 1 else 0
            if (needsUnderAgeOfConsent) {
                Timber.internal(TAG).d("SDK_PRIVACY: Google TFUA isChildDirected=$child")
                builder.setTagForUnderAgeOfConsent(tag)
            } else {
                Timber.internal(TAG).d("SDK_PRIVACY: Google TFCD isChildDirected=$child")
                builder.setTagForChildDirectedTreatment(tag)
            }
        }

        // Only true stores gad_rdp=1; false and null both remove the key, so a 1 stored by an
        // earlier call is cleared.
        when (doNotSell) {
            true -> {
                Timber.internal(TAG).d("SDK_PRIVACY: Google doNotSell=true, gad_rdp=1")
                prefs.edit { putInt(GAD_RDP_KEY, 1) }
            }
            false -> {
                Timber.internal(TAG).d("SDK_PRIVACY: Google doNotSell=false, clearing gad_rdp")
                prefs.edit { remove(GAD_RDP_KEY) }
            }
            null -> {
                Timber.internal(TAG).d("SDK_PRIVACY: Google doNotSell=null, clearing gad_rdp")
                prefs.edit { remove(GAD_RDP_KEY) }
            }
        }

        Timber.internal(TAG)
            .d("SDK_PRIVACY: Google vendor ${vendor.vendorId} consent=$vendorConsent")
    }
}
