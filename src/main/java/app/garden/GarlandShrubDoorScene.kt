/*
 * Adds chimney smoke and a bulb garland at construction. buildScene then lays out the rooms, gives
 * two named rooms an extra window room each, and hangs the door on the last room.
 */
package app.garden

import app.door.HouseBase
import app.door.HouseDoor
import app.geometry.Vec2
import app.ui.lightbulbs.LightBulbsObject
import app.window.Window2
import seasons.ChimneySmoke

class GarlandShrubDoorScene(path: String, scale: Float) : HouseBase(path, scale) {
    lateinit var door: HouseDoor
    init {
        ChimneySmoke.attach(this, 130f, 0f, scale)
        val bulbs = LightBulbsObject("garland")
        bulbs.z = 245f
        bulbs.bulbCount = 2000
        bulbs.minAlphaOverride = 0.1f
        bulbs.speedOverride = 0.5f
        bulbs.setBulbStyle(1)
        addPart(bulbs)
    }

    override fun buildScene() {
        val builder = asHouse().builder
        // Window w2 is added inside room w1 instead of being built as a room of its own.
        builder.createBasicRoom("w1").also { it.addChild(Window2(it, "w2")) }
        builder.createBasicRoom("w3")
        builder.createNamedRoom("w4")
        builder.createNamedRoom("w5")
        // The named room is created first and passed straight into createWindowRoom along with the
        // window's name.
        builder.createWindowRoom(builder.createNamedRoom("w6"), "w7")
        builder.createWindowRoom(builder.createNamedRoom("w8"), "w9")

        val r10 = builder.createNamedRoom("w10")
        door = HouseDoor(r10).apply {
            this.dayTexture = "door_open-02"
            this.nightTexture = "door_close-01"
            this.enterScreenPoint = Vec2(315f * scaleFactor, 1103f * scaleFactor)
            // A spread of 0 puts every stop exactly at the entry X, wherever spread is read as it
            // is in DoorBenchController.
            this.spread = 0f
            doorAnimation.setFrameDuration(120f)
            doorAnimation.setLoopMode(2)
        }
        r10.addChild(door)
    }
}
