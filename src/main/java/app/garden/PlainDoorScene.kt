/*
 * Builds a door scene with no smoke or lights: four rooms, two window rooms attached to the
 * fourth, and the door on that same fourth room.
 */
package app.garden

import app.door.HouseBase
import app.door.HouseDoor
import app.geometry.Vec2

class PlainDoorScene(path: String, scale: Float) : HouseBase(path, scale) {
    lateinit var door: HouseDoor
    override fun buildScene() {
        val builder = asHouse().builder
        builder.createNamedRoom("w1")
        builder.createBasicRoom("w2")
        builder.createNamedRoom("w3")
        val r4 = builder.createNamedRoom("w4")
        builder.createWindowRoom(r4, "w5")
        builder.createWindowRoom(r4, "w6")
        door = HouseDoor(r4).apply {
            this.dayTexture = "door_open-02"
            this.nightTexture = "door_close-01"
            // The negative x puts the entry point left of x = 0, at -104 with a scaleFactor of
            // 0.5.
            this.enterScreenPoint = Vec2(-208f * scaleFactor, 1094f * scaleFactor)
            this.spread = 0f
            doorAnimation.setFrameDuration(120f)
            doorAnimation.setLoopMode(2)
        }
        r4.addChild(door)
    }
}
