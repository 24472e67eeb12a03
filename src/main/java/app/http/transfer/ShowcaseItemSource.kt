package app.http.transfer

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import app.util.AppContextHolder
import app.util.Clock
import rs.core.event.EventDispatcher

/**
 * The device's network state: whether a connection is up, and an event on each change of it
 * (dispatched on the main thread).
 */
object ShowcaseItemSource {
    @JvmField
    val connectivity = EventDispatcher<Any?>()
    private var registered = false

    private fun manager(): ConnectivityManager? =
        AppContextHolder.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

    @JvmStatic
    fun getConnectionChanged(): EventDispatcher<Any?> {
        if (!registered) {
            registered = true
            manager()?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = notifyChange()
                override fun onLost(network: Network) = notifyChange()
            })
        }
        return connectivity
    }

    private fun notifyChange() {
        Clock.mainThread().runOnThread { connectivity.dispatch(null) }
    }

    @JvmStatic
    fun isConnected(): Boolean {
        val info = manager()?.activeNetworkInfo ?: return false
        return info.isConnected
    }

    @JvmStatic
    fun isOnline(): Boolean = isConnected()
}
