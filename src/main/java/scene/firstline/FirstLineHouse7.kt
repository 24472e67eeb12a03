/*
 * Builds house 7: six named rooms, then one display container holding window w7 and a door with a
 * spread of 4. The door field is set only in buildHouse, and each run draws new container sizes
 * from the companion ranges.
 */
package scene.firstline

import app.door.HouseBase
import app.door.HouseDoor
import app.geometry.Vec2
import app.util.FloatRange
import app.window.DisplayContainer
import app.window.Window2

class FirstLineHouse7(path: String, scale: Float) : HouseBase(path, scale) {
    lateinit var door: HouseDoor

    override fun buildHouse() {
        val builder = houseView.builder
        builder.createNamedRoom("w1")
        builder.createNamedRoom("w2")
        builder.createNamedRoom("w3")
        builder.createNamedRoom("w4")
        builder.createNamedRoom("w5")
        builder.createNamedRoom("w6")
        val group = DisplayContainer(this, 2)
        group.randomMin = sizeMin.pickRandom()
        group.randomMax = sizeMax.pickRandom()
        val w1 = Window2(group, "w7")
        group.addChild(w1)
        val h: HouseDoor = HouseDoor(group)
        h.dayTexture = "door_open-01"
        h.nightTexture = "door_close-02"
        h.enterScreenPoint = Vec2(1271f * pixelsPerMeter, 1157 * pixelsPerMeter)
        h.spread = 4f
        h.doorAnimation.setSpeed(90f)
        // center is read after setSpeed(90f) and before setStep(2), so the side door gets the
        // value for the animation in that state.
        h.sideDoorAnimation.setSpeed(h.doorAnimation.center)
        h.doorAnimation.setStep(2)
        group.addChild(h)
        door = h
    }

    companion object {
        private val sizeMin = FloatRange(7.0f, 7.0f)
        private val sizeMax = FloatRange(1.0f, 1.5f)
    }
}
