package galvira

import app.car.CarStreet
import app.geometry.Vec2
import rs.lib.mp.pixi.DisplayObjectContainer

/** A door gate given by the door's point (view units), as an Americana house's door gives it. */
typealias DoorGateLocation = GateLocation

/**
 * The door of a town building, the clip [building]: men come out and go in at its child clip "door",
 * or at the building's own origin when it has none (the clip's point in its landscape's content, view units).
 */
class BuildingGate(welriVex: StreetLife, building: DisplayObjectContainer, locationId: String, street: Street, route: CarStreet?) :
    GateLocation(welriVex, doorPoint(building, "door"), locationId, street, route) {

    companion object {
        /** The point of [building]'s child [name] (its origin without one), in the building's parent's units. */
        fun doorPoint(building: DisplayObjectContainer, name: String): Vec2 {
            val door = building.getChildByNameOrNull(name)
            val point = if (door != null) Vec2(door.x, door.y) else Vec2(0f, 0f)
            val parent = building.parent ?: return Vec2(building.x + point.components[0], building.y + point.components[1])
            return parent.globalToLocal(building.localToGlobal(point))
        }
    }
}
