/*
 * Describes what LocationInfoLoadTask should fetch: either an id resolved through the location
 * manager, or a coordinate pair. It also holds the background, noCache and clientItem flags that
 * end up in the download URL. hasCoordinates is true only when both coordinates are numbers, so an
 * id request, whose coordinates stay NaN, never reports coordinates.
 */
package app.location

import app.store.CoreModel

class LocationInfoRequest {
    var id: String? = null
        private set
    var x: Float
        private set
    var y: Float
        private set
    var background: Boolean
    var noCache: Boolean
    var clientItem: String? = null
    private var valid: Boolean

    constructor(abstractId: String) {
        x = Float.NaN
        y = Float.NaN
        this.background = false
        this.noCache = false
        if (id != null && id!!.startsWith("gn ")) {
            val s = id!!.substring(3)
            id = s
        }
        if (id == "#home") {
            throw RuntimeException("Unexpected locationId: $id")
        }
        valid = true
        // The id is resolved last, from abstractId, so the stored value is the manager's result
        // rather than the raw argument.
        id = CoreModel.instance.locationManager.resolveId(abstractId)
    }

    constructor(x: Float, y: Float) {
        id = null
        this.x = Float.NaN
        this.y = Float.NaN
        this.background = false
        this.noCache = false
        if (id != null && id!!.startsWith("gn ")) {
            val s = id!!.substring(3)
            id = s
        }
        if (id == "#home") {
            throw RuntimeException("Unexpected locationId: $id")
        }
        valid = true
        this.x = x
        this.y = y
    }

    fun hasCoordinates(): Boolean {
        return !x.isNaN() && !y.isNaN()
    }

    fun requireId(): String {
        checkNotNull(id)
        return id!!
    }

    override fun toString(): String {
        val builder = StringBuilder()
        if (id != null) {
            val s1 = builder.append("id=\"").append(id).append("\"")
            return s1.toString()
        }
        // With no id, both coordinates NaN print only the valid flag; a single NaN still prints as
        // lat/lon.
        if (x.isNaN() && y.isNaN()) {
            val s2 = builder.append("valid=").append(valid)
            return s2.toString()
        } else {
            val s3 = builder.append("lat=").append(x).append(", lon=").append(y)
            return s3.toString()
        }
    }
}
