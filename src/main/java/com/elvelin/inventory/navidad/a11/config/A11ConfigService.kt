package com.elvelin.inventory.navidad.a11.config

import com.elvelin.felis.base.logger.client
import com.elvelin.inventory.navidad.a11.config.network.A11ConfigFetcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

/** Resolves the config in use: a static one, or a seed one until the fetched one arrives. */
class A11ConfigService(private val scope: CoroutineScope) {
    private val state = MutableStateFlow(ConfigState(config = null, isProvisional = false))
    private val current = MutableStateFlow<A11Config?>(null)

    val configState: StateFlow<ConfigState> = state.asStateFlow()

    /** The config in use, provisional or not; null until one is resolved. */
    val a11Config: StateFlow<A11Config?> = current.asStateFlow()

    /**
     * A [staticConfig] is used as it is and nothing is fetched. Otherwise a [seedConfig] is used
     * provisionally while [fetcher] asks its hosts.
     */
    fun start(fetcher: A11ConfigFetcher, staticConfig: String?, seedConfig: String?) {
        if (staticConfig != null) {
            parse(staticConfig, "static")?.let { use(it, provisional = false) }
            return
        }
        seedConfig?.let { parse(it, "seed") }?.let { use(it, provisional = true) }
        scope.launch {
            fetcher.fetch()?.let { use(it, provisional = false) }
        }
    }

    @Synchronized
    private fun use(config: A11Config, provisional: Boolean) {
        current.value = config
        state.value = ConfigState(config, provisional)
        log().d("using ${if (provisional) "provisional" else "final"} config: $config")
    }

    private fun parse(json: String, kind: String): A11Config? =
        try {
            A11ConfigParser.parse(json)
        } catch (e: Exception) {
            log().e(e, "the $kind config cannot be read")
            null
        }

    private fun log() = Timber.client("config")
}
