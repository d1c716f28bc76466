/*
 * Listens for network changes and asks RecordingService.refreshNetwork to recheck connectivity,
 * using the held manager and service.
 */
package com.daltelix.lingxi

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

internal class HealthNetworkCallback(
    private val manager: ConnectivityManager,
    private val service: RecordingService,
) : ConnectivityManager.NetworkCallback() {
    /**
     * The network argument is ignored, so available, lost and capability-change events all trigger
     * the same full refresh.
     */
    override fun onAvailable(network: Network) {
        RecordingService.refreshNetwork(manager, service)
    }

    override fun onLost(network: Network) {
        RecordingService.refreshNetwork(manager, service)
    }

    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        RecordingService.refreshNetwork(manager, service)
    }
}
