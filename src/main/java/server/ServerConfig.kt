package server

import app.store.CoreModel

/**
 * The servers' root domain, as ServerUrlConfig resolves it for the current host.
 */
object ServerConfig {
    @JvmStatic
    fun getRootDomain(): String = CoreModel.getCurrentHost()
}
