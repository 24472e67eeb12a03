package app.street

import script2.Script
import man.script.Man
import galvira.StreetLocation

/**
 * Location an NPC walks to (goal of a walk script)
 */
class Location2(val area: StreetArea) : StreetLocation() {
    init {
        super.road = area.street
    }

    override fun createDialog(man: Man): Script {
        return LocationWalkTask(man, this)
    }

    /**
     * An occupied location is no longer free space, so it is taken out of the area's list while
     * entered.
     */
    override fun onEnter() {
        area.removeLocation(this)
    }

    /**
     * Going back into the sorted list makes the spot count again as occupied space for later
     * picks.
     */
    override fun onLeave() {
        area.addLocation(this)
    }
}
