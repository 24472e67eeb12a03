package config

/**
 * The radar server that the radar screen was opened for: its base url, network id and content
 * provider id (the ids the capabilities request names).
 */
object RadarConfigurator {
    var baseUrl: String? = null
        private set
    var networkId: String? = null
        private set
    var contentProviderId: String? = null
        private set

    fun configure(baseUrl: String, networkId: String, contentProviderId: String) {
        this.baseUrl = baseUrl
        this.networkId = networkId
        this.contentProviderId = contentProviderId
    }
}
