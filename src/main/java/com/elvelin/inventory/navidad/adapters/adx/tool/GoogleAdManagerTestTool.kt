package com.elvelin.inventory.navidad.adapters.adx.tool

import android.content.Context
import com.elvelin.inventory.api.a11.A11AdapterTestTool
import com.elvelin.inventory.navidad.adapters.GoogleUtils
import com.elvelin.inventory.navidad.adapters.adx.logger.internalAdapter
import com.google.android.gms.ads.MobileAds
import java.security.NoSuchAlgorithmException
import timber.log.Timber

/**
 * Stable option key for the GAM test tool.
 */
private const val KEY_GAM_TEST_DEVICE = "gam-test-device"

/**
 * Log prefix used by the GAM test tool.
 */
private const val LOG_PREFIX = "[Adx][TestTool]"

/**
 * A11 test tool surface for the Google Ad Manager (Adx) adapter.
 *
 * Exposes a "register test device" boolean option and three activity launchers:
 * 1. Open the Google Mobile Ads Ad Inspector.
 * 2. Log the current Google Mobile Ads initialization status of all
 *    mediation adapters.
 * 3. Log the current Google Mobile Ads request configuration.
 *
 * State is persisted across process death via [AdxTestToolPersistence] and mirrored
 * in [AdxTestValues].
 *
 * Enabling the "register test device" toggle immediately registers this device through
 * the cached application context. Disabling it does not revoke a previous registration;
 * that only takes effect on the next app start.
 */
class GoogleAdManagerTestTool : A11AdapterTestTool(
    options = listOf(
        A11AdapterTestTool.Option.BooleanOption(
            key = KEY_GAM_TEST_DEVICE,
            title = "Register current device as test device",
            description = "Registers this device as a Google test device (uppercase MD5 of " +
                "ANDROID_ID).\nTurning it on applies immediately; turning it off takes effect on " +
                "next app start.\nAlways active if A11.setTestAds(true).",
        ),
    ),
) {
    private var appContext: Context? = null

    override val adapterId: String = "google_ad_manager_adx"

    override val title: String = "Google Ad Manager (Adx) Adapter"

    override val description: String =
        "Direct Google Ad Manager adapter. The Google Mobile Ads SDK is shared with the AdMob " +
            "adapter, so the Ad Inspector and the logs below reflect the whole process."

    /** Toggles this device's registration as a Google test device. */
    @Throws(NoSuchAlgorithmException::class)
    override fun onBoolValueChanged(key: String, value: Value.Bool) {
        when (key) {
            KEY_GAM_TEST_DEVICE -> {
                // Both the in-memory mirror and the stored flag change, so ad logic sees the value
                // now and init restores it after process death.
                AdxTestValues.gamTestDevice = value.v
                AdxTestToolPersistence.gamTestDevice = value.v

                if (value.v) {
                    // appContext stays null until init runs, so enabling before then is stored but
                    // registers nothing.
                    appContext?.let { GoogleUtils.registerTestDevice(it) }
                } else {
                    // No unregister call is made, so an earlier registration remains for the life
                    // of this process.
                    Timber.internalAdapter.d(
                        "$LOG_PREFIX Test device registration disabled; " +
                            "stays registered until next app start.",
                    )
                }
            }

            else -> throw UnsupportedKey(key)
        }
    }

    override val activityLaunchers: List<ActivityLauncher> = listOf(
        ActivityLauncher(
            name = "GAM - Ad Inspector",
            description = "Opens the Google Mobile Ads Ad Inspector. Needs this device " +
                "registered as a test device.",
        ) { activity ->
            runCatching {
                // runCatching only covers exceptions thrown while opening; errors after that
                // arrive through the callback.
                MobileAds.openAdInspector(activity) { error ->
                    if (error != null) {
                        Timber.internalAdapter.e(
                            "$LOG_PREFIX Ad Inspector failed: " +
                                "code=${error.code}, ${error.message}",
                        )
                    } else {
                        Timber.internalAdapter.d("$LOG_PREFIX Ad Inspector closed.")
                    }
                }
            }.onFailure { e ->
                Timber.internalAdapter.e(e, "$LOG_PREFIX Failed to open Ad Inspector.")
            }
        },
        ActivityLauncher(
            name = "GAM - Log Initialization Status",
            description = "Logs the Google Mobile Ads SDK version and every mediation " +
                "adapter's init state.",
        ) {
            logInitializationStatus()
        },
        ActivityLauncher(
            name = "GAM - Log Request Configuration",
            description = "Logs the process-wide request configuration: test devices, " +
                "child-directed and under-age tags, content rating, privacy personalization.",
        ) {
            logRequestConfiguration()
        },
    )

    override fun init(context: Context) {
        // Only the application context is kept, so an Activity passed here is not retained.
        appContext = context.applicationContext

        // Must run before the read below; otherwise the getter returns false and the option is
        // shown as off whatever was stored.
        AdxTestToolPersistence.init(context)

        // Only the stored flag is restored here; init itself never calls registerTestDevice.
        val gamTestDevice = AdxTestToolPersistence.gamTestDevice
        AdxTestValues.gamTestDevice = gamTestDevice
        updateOptionValue(KEY_GAM_TEST_DEVICE, Value.Bool(gamTestDevice))
    }

    /** Logs [MobileAds.getVersion] plus [MobileAds.getInitializationStatus]. */
    private fun logInitializationStatus() {
        // A failure reading the version logs "unavailable" rather than skipping the status log.
        val gmaVersion = runCatching {
            val version = MobileAds.getVersion()
            "${version.majorVersion}.${version.minorVersion}.${version.microVersion}"
        }.getOrElse { "unavailable" }
        // A null result and a thrown exception both count as not yet available.
        val initializationStatus = runCatching { MobileAds.getInitializationStatus() }.getOrNull()

        if (initializationStatus == null) {
            Timber.internalAdapter.d(
                "$LOG_PREFIX gmaVersion=$gmaVersion, initialization status not available yet.",
            )
            return
        }

        // Sorting by adapter name keeps the log order the same between runs.
        val adapterStatuses = initializationStatus.adapterStatusMap.entries
            .sortedBy { it.key }
            .joinToString(separator = "\n") { entry ->
                val status = entry.value
                "${entry.key} -> state=${status.initializationState}, " +
                    "latency=${status.latency}ms, desc=${status.description}"
            }

        Timber.internalAdapter.d(
            "$LOG_PREFIX gmaVersion=$gmaVersion, initialization status:\n$adapterStatuses",
        )
    }

    /** Logs the process-wide [MobileAds.getRequestConfiguration]. */
    private fun logRequestConfiguration() {
        // Any failure reading the configuration is logged as an error instead of reaching the
        // launcher.
        runCatching {
            val config = MobileAds.getRequestConfiguration()

            // An empty maxAdContentRating is printed as "unset".
            Timber.internalAdapter.d(
                "$LOG_PREFIX request configuration: " +
                    "testDeviceIds=${config.testDeviceIds}, " +
                    "tagForChildDirectedTreatment=${config.tagForChildDirectedTreatment}, " +
                    "tagForUnderAgeOfConsent=${config.tagForUnderAgeOfConsent}, " +
                    "maxAdContentRating=${config.maxAdContentRating.ifEmpty { "unset" }}, " +
                    "publisherPrivacyPersonalizationState=" +
                    "${config.publisherPrivacyPersonalizationState}",
            )
        }.onFailure { e ->
            Timber.internalAdapter.e(e, "$LOG_PREFIX Failed to read request configuration.")
        }
    }
}
