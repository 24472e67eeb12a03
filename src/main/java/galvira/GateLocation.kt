package galvira

import app.car.CarStreet
import app.geometry.Vec2
import man.script.Man
import man.script.WalkBehavior
import rs.core.event.ChangeListener
import script2.Script

/**
 * A door of a house on a street, where men come out and go in: the location sits on [street] at
 * the door's x, at the depth of the door's y (view units), as DoorSpawn places its door.
 */
open class GateLocation(welriVex: StreetLife, door: Vec2, locationId: String, street: Street, val route: CarStreet?) : SpawnBehavior() {
    init {
        this.locationId = locationId
        road = street
        positionX = door.components[0]
        positionZ = welriVex.landscapeView.getTransition().computeDepth(door.components[1])
    }

    /** Whether a route that reaches this gate ends there (ManRouteScript); a door gate ends none. */
    open fun isTerminal(): Boolean = false

    /** A man whose route reaches the door goes in: he walks to the door's depth and leaves the street, as [man.script.DoorPassage] takes a man in. */
    override fun createDialog(man: Man): Script = WalkBehavior(man).apply {
        snapZ = true
        setTargetZ(positionZ)
        onFinish.addListener(ChangeListener<Script> { if (!it.isCancelled && !man.isDisposed) man.dispose() })
    }
}
