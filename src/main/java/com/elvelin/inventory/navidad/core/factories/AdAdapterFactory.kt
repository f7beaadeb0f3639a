package com.elvelin.inventory.navidad.core.factories

import android.content.Context
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.o7.be.AdAdapterFactoryImpls
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import java.security.NoSuchAlgorithmException

interface AdAdapterFactory {

    /**
     * Creates an adapter instance given a defined adapter config and ad type.
     *
     * @param creationContext Information required for adapter initialization and configuration.
     * @return The instance.
     */
    fun createAdapter(creationContext: AdapterCreationContext): AdAdapter?

    /**
     * Selects a factory by network id together with the implementation kind; both have to match.
     */
    fun isMatchingFactory(
        adNetworkId: String,
        implementation: AdAdapterFactoryImpls): Boolean

    /**
     * Late SDK initialization hook.
     *
     * @return true if factory initiated or already has initialized the sdk, false by default.
     */
    @Throws(NoSuchAlgorithmException::class)
    suspend fun initializeSdk(
        context: Context,
        adapterConfig: NavidAdConfig.AdAdapterConfig,
        adType: AdTypes): Boolean {
        // The default reports no initialization, so factories without a late SDK hook count as not
        // initialized.
        return false
    }
}
