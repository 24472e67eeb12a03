package app.http.transfer

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import app.util.AppContextHolder
import app.util.Clock
import rs.core.event.EventDispatcher2

/**
 * The device's network state: [networkChange] fires on the main thread when the default network
 * comes or goes; [isConnected] tells whether one with internet access is up now.
 */
object TransferManager {
    private val networkChange = EventDispatcher2()
    private var registered = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = notifyChange()
        override fun onLost(network: Network) = notifyChange()
    }

    private fun connectivity(): ConnectivityManager =
        AppContextHolder.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun notifyChange() {
        Clock.mainThread().post { networkChange.dispatch() }
    }

    @JvmStatic
    fun getNetworkChange(): EventDispatcher2 {
        if (!registered) {
            registered = true
            connectivity().registerDefaultNetworkCallback(callback)
        }
        return networkChange
    }

    @JvmStatic
    fun isConnected(): Boolean {
        val cm = connectivity()
        val capabilities = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}

/** The name WeatherUpdater and MultipartUploadTask use for the network state. */
typealias NetworkMonitor = TransferManager
