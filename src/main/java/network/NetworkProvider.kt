/*
 * Both network lookups return null in every case, whatever id is given.
 */
package network

import app.listeners.Layerable

class NetworkProvider {
    val activeNetwork: Layerable?
        get() {
            return null
        }

    fun getNetworkById(networkId: String): Layerable? {
        return null
    }

}
