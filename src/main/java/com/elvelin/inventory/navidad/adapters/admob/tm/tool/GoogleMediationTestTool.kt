/*
 * Development-build test tool for the "google_admob" adapter that offers two launchers. One opens
 * the Google Mobile Ads Ad Inspector on the given activity and logs whether it failed or closed.
 * The other logs the SDK's per-adapter initialization status. All output goes to the "admob-med"
 * internal Timber tree, with error-level entries for failures and debug-level entries for
 * everything else.
 */
package com.elvelin.inventory.navidad.adapters.admob.tm.tool

import com.elvelin.felis.base.logger.internal
import com.elvelin.inventory.api.a11.A11AdapterTestTool
import com.google.android.gms.ads.MobileAds
import timber.log.Timber

private const val KEY_ADMOB_TEST_ADS = "admob-test-ads"

internal class GoogleMediationTestTool : A11AdapterTestTool(emptyList()) {

    override val adapterId = "google_admob"
    override val title = "AdMob Mediation Adapter"
    override val description = "Use these controls to validate AdMob mediation integration in development builds.\nThe current Google Mobile Ads SDK in this project does not expose a public runtime log-level API."

    override val activityLaunchers = listOf(
        ActivityLauncher("Google - Ad Inspector") { activity ->
            try {
                // The callback receives a non-null error when the inspector could not be shown.
                // Otherwise it runs with null after the inspector closes.
                MobileAds.openAdInspector(activity) { error ->
                    if (error != null) {
                        Timber.internal("admob-med")
                            .e("[GoogleMediationTestTool] Ad Inspector failed: ${error.message}")
                    } else {
                        Timber.internal("admob-med")
                            .d("[GoogleMediationTestTool] Ad Inspector closed.")
                    }
                }
            } catch (t: Throwable) {
                Timber.internal("admob-med")
                    .e(t, "[GoogleMediationTestTool] Failed to open Ad Inspector.")
            }
        },
        ActivityLauncher("Google - Log Initialization Status") {
            val status = MobileAds.getInitializationStatus()
            // Before the SDK reports its initialization status this returns null, so that case
            // gets its own message.
            if (status == null) {
                Timber.internal("admob-med")
                    .d("[GoogleMediationTestTool] Initialization status is not available yet.")
            } else {
                // Sorting by adapter name keeps the output order stable between runs, with one
                // line per adapter giving its state, latency and description.
                val details = status.adapterStatusMap.entries
                    .sortedBy { it.key }
                    .joinToString(separator = "\n") { (adapterName, state) ->
                        "$adapterName -> state=${state.initializationState}, latency=${state.latency}, desc=${state.description}"
                    }
                Timber.internal("admob-med")
                    .d("[GoogleMediationTestTool] Initialization status:\n$details")
            }
        }
    )
}
