package server

/**
 * The servers' root domain. ServerUrlConfig resolves it and is not in the build yet (it waits on
 * CoreModel); until then the domain reads as unknown.
 */
object ServerConfig {
    @JvmStatic
    fun getRootDomain(): String = "unknown"
}
