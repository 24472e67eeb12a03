/*
 * Value holder for the area a map shows: an enclosing bounds box plus the four corner points of
 * the view. The corners are compared and hashed field by field.
 */
package app.map

class VisibleRegion(val bounds: GeoBounds, val farRight: GeoPoint, val nearRight: GeoPoint, val nearLeft: GeoPoint, val farLeft: GeoPoint) {
    /**
     * Corners are matched by role, so two regions whose farLeft and farRight points are swapped
     * are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is VisibleRegion) {
            return false
        }
        if (this.bounds != other.bounds) {
            return false
        }
        if (this.farRight != other.farRight) {
            return false
        }
        if (this.nearRight != other.nearRight) {
            return false
        }
        if (this.nearLeft != other.nearLeft) {
            return false
        }
        return this.farLeft == other.farLeft
    }

    override fun hashCode(): Int {
        // Chains the fields with a multiplier of 31, in the same order that equals checks them, so
        // regions that equal calls equal get equal hashes.
        return (((((this.bounds.hashCode() * 31) + this.farRight.hashCode()) * 31) + this.nearRight.hashCode()) * 31 + this.nearLeft.hashCode()) * 31 + this.farLeft.hashCode()
    }

    override fun toString(): String {
        return "YoVisibleRegion(bounds=" + this.bounds + ", farRight=" + this.farRight + ", nearRight=" + this.nearRight + ", nearLeft=" + this.nearLeft + ", farLeft=" + this.farLeft + ")"
    }
}
