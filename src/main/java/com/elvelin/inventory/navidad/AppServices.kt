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
import com.elvelin.sirius.api.SafeAreaInsets
import com.elvelin.sirius.api.SafeAreaMode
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
    private val safeAreaMode: () -> SafeAreaMode? = { null },
) {
    /** The insets (px) that banners keep clear of; none until the app gives them. */
    val safeAreaInsets: SafeAreaInsets
        get() = when (val mode = safeAreaMode()) {
            is SafeAreaMode.Manual -> mode.insets
            null -> SafeAreaInsets(0, 0, 0, 0)
        }

    /** The width (px) a banner may take in [activity]: the width of its window inside the safe area. */
    fun getAvailableBannerWidth(activity: Activity): Int {
        val windowWidth = (safeAreaMode() as? SafeAreaMode.Manual)?.windowSize?.width ?: activity.resources.displayMetrics.widthPixels
        return windowWidth - safeAreaInsets.left - safeAreaInsets.right
    }
}

/** What the app switched on for its own testing. */
class DevelopmentModeService(private val testAds: () -> Boolean) {
    /** The networks serve test ads. */
    val showTestAds: Boolean get() = testAds()
}
