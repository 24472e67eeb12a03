package app.map

import app.data.Bundle2

/**
 * A view model's request to open another screen, or to finish with a result: the code tells the
 * screen which one (and is its request or result code), data holds the arguments, url a page or
 * picked file when there is one.
 */
class MapRequest @JvmOverloads constructor(var code: Int = 0, var data: Bundle2 = Bundle2()) {
    var url: String? = null

    /** A copy whose code a host may remap without touching the sender's request. */
    fun copy(): MapRequest {
        val result = MapRequest(code, data)
        result.url = url
        return result
    }

    override fun toString(): String = "MapRequest: code=$code, data=$data, url=$url"
}
