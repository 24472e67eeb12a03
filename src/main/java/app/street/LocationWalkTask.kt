package app.street

import man.script.Man
import man.script.ManScript

/**
 * Script that hands the man over to a [WalkTask] in the location's area
 */
class LocationWalkTask(man: Man, private val location: Location2) : ManScript(man) {
    /**
     * Runs a WalkTask that idles at this location's area and then walks on.
     */
    override fun onStart() {
        runSubScript(WalkTask(location.area, man))
    }
}
