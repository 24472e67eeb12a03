/*
 * Adds chimney smoke at construction, then builds five named rooms and hangs the door on w4, which
 * is created last.
 */
package app.garden

import app.door.HouseBase
import app.door.HouseDoor
import app.geometry.Vec2
import seasons.ChimneySmoke

class ShrubDoorScene(path: String, scale: Float) : HouseBase(path, scale) {
    /**
     * Assigned in buildScene; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var door: HouseDoor
    init {
        ChimneySmoke.attach(this, 137f, 5f, scale)
    }

    override fun buildScene() {
        val builder = asHouse().builder
        builder.createNamedRoom("w1")
        builder.createNamedRoom("w2")
        builder.createNamedRoom("w3")
        builder.createNamedRoom("w5")
        val r4 = builder.createNamedRoom("w4")

        door = HouseDoor(r4).apply {
            this.dayTexture = "door_open-02"
            this.nightTexture = "door_close-02"
            // The value 57 is scaled by scaleFactor, so with a scaleFactor of 0.5 the entry X is
            // 28.5.
            this.enterScreenPoint = Vec2(57f * scaleFactor, 1100f * scaleFactor)
            this.spread = 8f
            doorAnimation.setFrameDuration(120f)
            doorAnimation.setLoopMode(2)
        }
        r4.addChild(door)
    }
}
