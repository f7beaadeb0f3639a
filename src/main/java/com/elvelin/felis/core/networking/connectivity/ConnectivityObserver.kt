/*
 * Reads the default network's capabilities and link properties on demand, and turns
 * default-network callbacks into a cold flow of availability values. Each collection of the flow
 * registers its own callback and removes it when collection ends. waitForNetwork pairs a direct
 * check with that flow.
 */
package com.elvelin.felis.core.networking.connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first

/** Watches the device's default network. */
class ConnectivityObserver(context: Context) {
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Read anew on every access, so it reflects whichever network is default at that moment; null
     * when there is no active network.
     */
    private val capabilities: NetworkCapabilities?
        get() = connectivityManager.activeNetwork?.let { connectivityManager.getNetworkCapabilities(it) }

    val isNetworkAvailable: Boolean
        get() = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    /** Emits whether the network is available each time the default network changes. */
    val networkAvailability: Flow<Boolean> = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                trySend(true)
            }

            override fun onLost(network: Network) {
                // Rechecks instead of sending false, since another network may already be the
                // default when one is lost.
                trySend(isNetworkAvailable)
            }
        }
        connectivityManager.registerDefaultNetworkCallback(callback)
        awaitClose { connectivityManager.unregisterNetworkCallback(callback) }
    }

    fun isProxyInUse(): Boolean =
        connectivityManager.activeNetwork?.let { connectivityManager.getLinkProperties(it)?.httpProxy } != null

    fun isVpnInUse(): Boolean = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
}

/** Returns at once when the network is available, else suspends until it is. */
suspend fun ConnectivityObserver.waitForNetwork() {
    // The direct check first avoids registering a callback while the network is already up.
    if (!isNetworkAvailable) networkAvailability.first { it }
}
