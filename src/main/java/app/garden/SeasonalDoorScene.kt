/*
 * Builds a door scene from builder rooms, two of which get window rooms. The door goes on a
 * separate DisplayContainer instead of on a builder room.
 */
package app.garden

import app.door.HouseBase
import app.door.HouseDoor
import app.geometry.Vec2
import app.window.DisplayContainer
import app.window.Window2

class SeasonalDoorScene(path: String, scale: Float) : HouseBase(path, scale) {
    lateinit var door: HouseDoor
    override fun buildScene() {
        val builder = asHouse().builder
        // w2 is added as a child window of w1 instead of being created through the builder.
        builder.createBasicRoom("w1").also { it.addChild(Window2(it, "w2")) }
        builder.createBasicRoom("w3")
        builder.createWindowRoom(builder.createNamedRoom("w4"), "w5")
        builder.createWindowRoom(builder.createNamedRoom("w6"), "w7")

        builder.createNamedRoom("w8")
        builder.createNamedRoom("w9")

        val last = DisplayContainer(this, 1)
        door = HouseDoor(last).apply {
            this.dayTexture = "door_open-01"
            this.nightTexture = "door_close-01"
            this.enterScreenPoint = Vec2(1103f * scaleFactor, 1103f * scaleFactor)
            // A spread of 8 lets stops vary by up to 8 either side of the entry X, wherever spread
            // is read as it is in DoorBenchController.
            this.spread = 8f
            doorAnimation.setFrameDuration(120f)
            doorAnimation.setLoopMode(2)
        }
        last.addChild(door)
    }
}
