/*
 * Builds house 6: five named rooms and two display containers, each drawing its own min and max
 * from the companion ranges. The first container holds window w6; the second holds window w7 and
 * the door. The door field is set only in buildHouse.
 */
package scene.firstline

import app.door.HouseBase
import app.door.HouseDoor
import app.geometry.Vec2
import app.util.FloatRange
import app.window.DisplayContainer
import app.window.Window2

class FirstLineHouse6(path: String, scale: Float): HouseBase(path, scale) {
    lateinit var door: HouseDoor

    override fun buildHouse() {
        val builder = houseView.builder
        builder.createNamedRoom("w1")
        builder.createNamedRoom("w2")
        builder.createNamedRoom("w3")
        builder.createNamedRoom("w4")
        builder.createNamedRoom("w5")
        var group = DisplayContainer(this, 2)
        group.randomMin = sizeMin.pickRandom()
        group.randomMax = sizeMax.pickRandom()
        val w1 = Window2(group, "w6")
        group.addChild(w1)
        // From here on, group refers to the second container, so the door below joins it and not
        // the first.
        group =  DisplayContainer(this, 2)
        group.randomMin = sizeMin.pickRandom()
        group.randomMax = sizeMax.pickRandom()
        val w2 = Window2(group, "w7")
        group.addChild(w2)
        val h: HouseDoor = HouseDoor(group)
        h.dayTexture = "door_open-01"
        h.nightTexture = "door_close-03"
        h.enterScreenPoint = Vec2(1064 * pixelsPerMeter, 1143 * pixelsPerMeter)
        h.doorAnimation.setStep(2)
        h.doorAnimation.setSpeed(120f)
        group.addChild(h)
        door = h
    }

    companion object {
        private val sizeMin =  FloatRange(9.75f, 10.166667f)
        private val sizeMax =  FloatRange(21.0f, 21.5f)
    }
}
