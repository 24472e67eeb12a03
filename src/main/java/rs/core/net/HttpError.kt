package rs.core.net

import rs.core.RsError

/**
 * An HTTP request that the server answered with an error status; the id is "httpError".
 */
class HttpError(val code: Int, message: String?, details: String?) : RsError("httpError", message, details) {
    override fun toString(): String = "HttpError code=$code, " + super.toString()
}
