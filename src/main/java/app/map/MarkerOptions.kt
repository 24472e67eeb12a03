/*
 * Describes a map marker whose fields can only be set from inside the class. The icon comes either
 * as an object or as a resource id, together with a position and an alpha. Equality, hashing and
 * the text form look only at the resource id, position and alpha.
 */
package app.map

class MarkerOptions {
    var icon: Any? = null
        private set
    var title: String? = null
        private set
    var iconResId: Int = 0
        private set
    /**
     * No initializer is needed because both constructors assign it. The other fields keep their
     * defaults when the chosen constructor leaves them alone, so iconResId stays 0 for object
     * icons and icon stays null for resource icons.
     */
    var position: GeoPoint
        private set
    var alpha = 0f
        private set

    constructor(bitmap: Any, position: GeoPoint, alpha: Float) {
        this.icon = bitmap
        this.position = position
        this.alpha = alpha
    }

    constructor(iconResId: Int, position: GeoPoint, alpha: Float) {
        this.iconResId = iconResId
        this.position = position
        this.alpha = alpha
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is MarkerOptions) {
            return false
        }
        if (this.iconResId != other.iconResId) {
            return false
        }
        if (this.position != other.position) {
            return false
        }
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // floatToIntBits in hashCode, so equal markers hash alike.
        return java.lang.Float.compare(this.alpha, other.alpha) == 0
    }

    override fun hashCode(): Int {
        return ((this.iconResId * 31) + this.position.hashCode()) * 31 + java.lang.Float.floatToIntBits(
            this.alpha
        )
    }

    override fun toString(): String {
        return "YoMarkerOptions(iconResId=" + this.iconResId + ", position=" + this.position + ", alpha=" + this.alpha + ")"
    }
}
