package com.elvelin.inventory.navidad.core.adapters

import com.elvelin.inventory.api.a11.A11BannerAdSize
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.o7.be.AdAdapterFactoryImpls

/** What a factory needs to create the adapter of one ad call. */
open class AdapterCreationContext(val common: Common, val rtb: Rtb = Rtb()) {

    class Common(
        val adUnit: AdUnits,
        val adNetworkName: String,
        val placements: Map<String, String>,
        val payload: Map<String, Any?>,
        val isIba: Boolean,
        val factoryImpl: AdAdapterFactoryImpls,
        val adjustmentFactor: Double?,
    )

    class Rtb(val serverUrl: String? = null)

    /** A banner's context: its adapters are fixed to [adSize]. */
    class Banner(common: Common, val adSize: A11BannerAdSize, rtb: Rtb = Rtb()) : AdapterCreationContext(common, rtb)
}
