package com.elvelin.inventory.navidad

import android.app.Activity
import com.elvelin.inventory.api.o7.legislation.LegislationService
import com.elvelin.inventory.api.o7.legislation.PrivacyLegislationService
import com.elvelin.inventory.navidad.a11.privacy.A11PrivacyService
import com.elvelin.inventory.navidad.a11.privacy.A11PrivacyServiceImpl
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.LifecycleTelemetryService
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.LifecycleTelemetryServiceImpl
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.common.TaskExecutorServiceImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The services the ad units and adapters share. */
class AppServices(
    val lifecycleTelemetry: LifecycleTelemetryService = LifecycleTelemetryServiceImpl(),
    val taskExecutorService: TaskExecutorService =
        TaskExecutorServiceImpl(CoroutineScope(SupervisorJob() + Dispatchers.Default)),
    val privacyService: A11PrivacyService = A11PrivacyServiceImpl(),
    val developmentModeService: DevelopmentModeService = DevelopmentModeService { false },
    val legislationService: LegislationService = PrivacyLegislationService(privacyService),
) {
    /** The width (px) a banner may take in [activity]: the width of its window. */
    fun getAvailableBannerWidth(activity: Activity): Int = activity.resources.displayMetrics.widthPixels
}

/** What the app switched on for its own testing. */
class DevelopmentModeService(private val testAds: () -> Boolean) {
    /** The networks serve test ads. */
    val showTestAds: Boolean get() = testAds()
}
