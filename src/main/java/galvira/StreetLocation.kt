package galvira

import script2.Script
import man.script.Man

/**
 * pre-defined point on street for an actor.
 */
open class StreetLocation {
    /**
     * abbreviation to refer the location
     */
    @JvmField
    var locationId: String? = null

    /**
     * reference to the road on which the location is defined
     */
    @JvmField
    var road: StreetBase? = null

    var street: StreetBase?
        get() = road
        set(value) { road = value }

    /**
     * reference to the route
     */
    var placement: CarRoute? = null

    /**
     * Location anchor type.
     */
    var anchor = -1

    /**
     * x point on a street
     */
    @JvmField
    var positionX = Float.NaN

    /**
     * Only readable here. Nothing in this class assigns it.
     */
    var streetOffset = Float.NaN
        private set

    /**
     * point on an avenue
     */
    @JvmField
    var positionZ = Float.NaN

    /**
     * looking direction
     */
    @JvmField
    var direction = 0

    var enabled =  false

    var isEnabled: Boolean
        @JvmName("isEnabledValue") get() = enabled
        @JvmName("assignEnabled") set(value) { enabled = value }

    /**
     * On a street: the street's start or end x for anchors 1 and 2, else positionX.
     * On any other road: positionZ.
     */
    fun resolvePosition(): Float {
        val road = this.road
        // Anchors 1 and 2 pin the location to the street's start and end. They read the scaled
        // values, so they follow the street's bounds rather than positionX.
        return if (road is Street) {
            when (anchor) {
                1 -> road.startX
                2 -> road.endX
                else -> positionX
            }
        } else {
            // Every road that is not a Street, including a null road, uses positionZ, which stays
            // NaN until it is set.
            positionZ
        }
    }

    override fun toString(): String {
        var s = ""
        // An empty string is returned when road is null or is neither a Street nor an Avenue.
        if (road is Street) {
            s += ("street, id=" + road!!.id)
            s += (", x=" + positionX
                    + ", anchor=" + anchor
                    + ", direction=" + direction)
        } else if (road is Avenue) {
            s += ("avenue, id=" + (road as Avenue).id)
            s += (", z=" + positionZ
                    + ", anchor=" + anchor
                    + ", direction=" + direction)
        }
        return s
    }

    open fun createDialog(man: Man): Script? {
        return null
    }

    open fun onEnter() {

    }

    open fun onLeave() {

    }

}
