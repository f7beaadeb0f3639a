package com.elvelin.inventory.navidad.core.factories

import android.content.Context
import com.elvelin.felis.base.logger.`internal`
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import kotlin.coroutines.cancellation.CancellationException
import timber.log.Timber

/** The adapter factories of the networks; a config's network entry is served by the first that matches it. */
class AdAdapterFactoryRegistry(val factories: List<AdAdapterFactory>) {

    fun factoryFor(adapterConfig: NavidAdConfig.AdAdapterConfig): AdAdapterFactory? =
        factories.firstOrNull { it.isMatchingFactory(adapterConfig.sdkId, adapterConfig.factoryImplementation) }

    /** Initialises the SDK of each network entry of [adUnits], one after the other. */
    suspend fun initializeSdks(context: Context, adUnits: List<NavidAdConfig.AdUnitConfig>) {
        for (unit in adUnits) for (adapterConfig in unit.adapters) {
            val factory = factoryFor(adapterConfig)
            if (factory == null) {
                log().w("no adapter factory for ${adapterConfig.sdkId}/${adapterConfig.factoryImplementation} of ${unit.id}")
                continue
            }
            try {
                factory.initializeSdk(context, adapterConfig, unit.format)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log().e(e, "SDK init of ${adapterConfig.sdkId} failed")
            }
        }
    }

    private fun log() = Timber.`internal`("factories")
}
