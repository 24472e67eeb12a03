package net.bridatro

import retrofit2.Retrofit

/**
 * The radar server's client at [baseUrl]: its [RadarApi] calls, with the access token of the
 * authentication provider (if one is set) as the bearer.
 */
class RadarApiClient(baseUrl: String) {
    private val api: RadarApi = Retrofit.Builder()
        .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
        .build()
        .create(RadarApi::class.java)

    private var authenticationProvider: AuthenticationProvider? = null

    fun setAuthenticationProvider(provider: AuthenticationProvider?) {
        authenticationProvider = provider
    }

    private fun bearer(): String? {
        val token = authenticationProvider?.getAuthenticationData()?.accessToken ?: return null
        return "Bearer $token"
    }

    /** The tile's bytes, or null when the server answers with an error. */
    fun loadTile(zoom: Int, x: Int, y: Int, time: String, layerId: String): ByteArray? {
        val response = api.loadTile(zoom, x, y, time, layerId, bearer()).execute()
        response.body().use { body ->
            if (!response.isSuccessful || body == null) return null
            return body.bytes()
        }
    }
}
