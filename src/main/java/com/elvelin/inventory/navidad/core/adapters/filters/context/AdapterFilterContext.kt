package com.elvelin.inventory.navidad.core.adapters.filters.context

/** What an [com.elvelin.inventory.navidad.core.adapters.filters.AdapterFilter] judges an adapter by. */
interface AdapterFilterContext

/** The adapter's loads so far, its network, unit and integration, and how many of its ads are stored. */
data class AdapterFilterContextData(
    val loadCount: Int,
    val staticIntegration: Boolean,
    val ibaAdapter: Boolean,
    val providerNetworkName: String,
    val adUnitId: String,
    val storageCount: Int,
    val storageCap: Int?,
) : AdapterFilterContext

class AdapterFilterContextBuilder {
    var loadCount: Int = 0
    var staticIntegration: Boolean = false
    var ibaAdapter: Boolean = false
    var providerNetworkName: String = ""
    var adUnitId: String = ""
    var storageCount: Int = 0

    /** At most this many ads of the adapter may be stored; null for no cap. */
    var storageCap: Int? = null
}

fun adapterFilterContext(block: AdapterFilterContextBuilder.() -> Unit): AdapterFilterContext =
    AdapterFilterContextBuilder().apply(block).run {
        AdapterFilterContextData(loadCount, staticIntegration, ibaAdapter, providerNetworkName, adUnitId, storageCount, storageCap)
    }
