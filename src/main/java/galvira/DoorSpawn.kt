/*
 * Makes a house door act as a spawn location: x comes straight from the door's enter point, and
 * depth is computed from its screen y. Enabling opens the door and disabling closes it. spawnMan
 * hands off to spawnHandler.
 */
package galvira

import app.car.CarStreet
import app.door.HouseDoor
import man.script.Man

open class DoorSpawn(welriVex: StreetLife, val door: HouseDoor, locationId: String) : SpawnBehavior() {
    /**
     * Must be assigned before spawnMan is called, or the lateinit access throws.
     */
    lateinit var spawnHandler: SpawnHandler
    var doorRoute: CarStreet? = null

    init {
        this.locationId = locationId
        positionX = door.enterScreenPoint.components[0]
        positionZ = welriVex.landscapeView.getTransition().computeDepth(door.enterScreenPoint.components[1])
    }

    override var isEnabled2: Boolean
        get() = super.isEnabled2
        set(value) {
            super.isEnabled2 = value
            door.setOpen(value)
        }

    override fun enterMan(man: Man) {
        // Admits the man through the door, then enables the spawn, which also opens it.
        door.admit(man)
        isEnabled2 = true
    }

    override fun spawnMan(man: Man) {
        spawnHandler.handleSpawn(this, man)
    }

    interface SpawnHandler {
        fun handleSpawn(spawn: DoorSpawn, man: Man)
    }
}
