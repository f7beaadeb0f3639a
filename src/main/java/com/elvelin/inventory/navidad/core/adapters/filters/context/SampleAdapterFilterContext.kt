/*
 * Holds an adapter's network name, integration flags and ad unit id as one immutable context for
 * the adapter filters. The nested builder collects the values one at a time, and build() freezes
 * them into the data class.
 */
package com.elvelin.inventory.navidad.core.adapters.filters.context

/** An adapter's network, integration and unit, as the filters judge it; built step by step. */
data class SampleAdapterFilterContext(
    val networkName: String,
    val staticIntegration: Boolean,
    val ibaAdapter: Boolean,
    val adUnitId: String,
) : AdapterFilterContext {

    /**
     * Each setter returns this same builder, so calls can be chained. A field that is never set
     * keeps its initial value in the built context, and build() can be called again to get another
     * copy.
     */
    class Builder {
        private var networkName = ""
        private var staticIntegration = false
        private var ibaAdapter = false
        private var adUnitId = ""

        fun networkName(name: String) = apply { networkName = name }
        fun isStaticIntegration(static: Boolean) = apply { staticIntegration = static }
        fun isIbaAdapter(iba: Boolean) = apply { ibaAdapter = iba }
        fun adUnit(id: String) = apply { adUnitId = id }
        fun build() = SampleAdapterFilterContext(networkName, staticIntegration, ibaAdapter, adUnitId)
    }
}
