/*
 * Builds house 8: room w0, named rooms w1 to w4, then one display container shared by windows w5
 * and w6 and the door. The door field is set only in buildHouse, and each run draws new container
 * sizes from the companion ranges.
 */
package scene.firstline

import app.door.HouseBase
import app.door.HouseDoor
import app.geometry.Vec2
import app.util.FloatRange
import app.window.DisplayContainer
import app.window.Window2

class FirstLineHouse8(path: String, scale: Float): HouseBase(path, scale) {
    lateinit var door: HouseDoor

    override fun buildHouse() {
        val builder = houseView.builder
        // Unlike the other first-line houses here, w0 is created as a simple room, not a named
        // one.
        builder.createSimpleRoom("w0")
        builder.createNamedRoom("w1")
        builder.createNamedRoom("w2")
        builder.createNamedRoom("w3")
        builder.createNamedRoom("w4")
        val group = DisplayContainer(this, 2)
        group.randomMin = sizeMin.pickRandom()
        group.randomMax = sizeMax.pickRandom()
        val w1 = Window2(group, "w5")
        group.addChild(w1)
        val w2 = Window2(group, "w6")
        group.addChild(w2)
        val h: HouseDoor = HouseDoor(group)
        h.dayTexture = "door_open-01"
        h.nightTexture = "door_close-03"
        h.enterScreenPoint = Vec2(1363 * pixelsPerMeter, 1140 * pixelsPerMeter)
        h.doorAnimation.setStep(2)
        h.doorAnimation.setSpeed(100f)
        group.addChild(h)
        door = h
    }

    companion object {
        private val sizeMin =  FloatRange(7.0f, 7.0f)
        private val sizeMax =  FloatRange(1.0f, 1.5f)
    }
}
