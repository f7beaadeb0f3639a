/*
 * Partial AdAdapterFactory that decides matching from a network id and a set of implementations,
 * leaving adapter creation to subclasses; its initializeSdk only forwards to the interface
 * default, which returns false.
 */
package com.elvelin.inventory.navidad.core.factories

import android.content.Context
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.navidad.o7.be.AdAdapterFactoryImpls
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import java.security.NoSuchAlgorithmException

abstract class BaseAdAdapterFactory: AdAdapterFactory {

    abstract val adNetworkId: String?

    abstract val factoryImplementations: Set<AdAdapterFactoryImpls>

    @Throws(NoSuchAlgorithmException::class)
    override suspend fun initializeSdk(context: Context, adapterConfig: NavidAdConfig.AdAdapterConfig, adType: AdTypes): Boolean {
        return super.initializeSdk(context, adapterConfig, adType)
    }

    override fun isMatchingFactory(
        adNetworkId: String,
        implementation: AdAdapterFactoryImpls): Boolean {

        // A null adNetworkId makes this factory never match, whatever the arguments.
        if (this.adNetworkId == null) {
            logger().debug("No network was defined.")
            return false
        }

        // The id comparison ignores case, so "Net" matches "net", and the implementation must also
        // be in factoryImplementations.
        return this.adNetworkId.equals(adNetworkId, ignoreCase = true) &&
            this.factoryImplementations.contains(implementation)
    }
}
