/*
 * Supplies the ad storage controller for MREC units. Dagger builds it through the assisted
 * factory: the ad unit is given at creation and AppServices is injected. Its only override turns
 * an adapter dismissal into an "adp-ad-closed" lifecycle telemetry event.
 */
package com.elvelin.inventory.navidad.ads.mrec.core

import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.dispatcher.adapterLifecycleEvent
import com.elvelin.inventory.navidad.core.storage.AdStorageControllerImpl

import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject

class MrecAdStorageController @AssistedInject constructor(
    private val appServices: AppServices,
    @Assisted adUnit: AdUnits,
) : AdStorageControllerImpl(adUnit) {
    @AssistedFactory
    interface Factory {
        fun create(adUnit: AdUnits): MrecAdStorageController
    }

    /**
     * Emits nothing when the adapter or its request context is null. Otherwise the event carries
     * adEndedTimestamp minus adShowResolvedTimestamp; for example, 5000 and 2000 give 3000.
     */
    override fun fireDismissedEvent(adAdapter: AdAdapter?, adShownTime: Long) {
        val adapter = adAdapter ?: return
        val requestContext = adapter.requestContext ?: return

        appServices.lifecycleTelemetry.emit(
            adapterLifecycleEvent(
                eventId = "adp-ad-closed",
                adAdapter = adapter,
                timeFromShowResolvedToFullscreenEnded = requestContext.adEndedTimestamp - requestContext.adShowResolvedTimestamp,
            )
        )
    }
}
