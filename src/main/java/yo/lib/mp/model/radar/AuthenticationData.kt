package yo.lib.mp.model.radar

/**
 * The radar server's access token: valid for [expiresIn] seconds after [timestamp] (ms).
 */
class AuthenticationData {
    var accessToken: String? = null
    var expiresIn: Int = 0
    var timestamp: Long = 0
}
