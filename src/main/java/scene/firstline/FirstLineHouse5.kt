/*
 * Builds house 5 of the first-line scene: four named rooms, then one display container shared by
 * window w5 and a door, plus chimney smoke spawned at construction. The door field is set only in
 * buildHouse, so reading it earlier throws. Each run draws new container sizes from the companion
 * ranges.
 */
package scene.firstline

import app.door.HouseBase
import app.door.HouseDoor
import app.geometry.Vec2
import app.util.FloatRange
import app.window.DisplayContainer
import app.window.Window2
import seasons.ChimneySmoke

class FirstLineHouse5(path: String, scale: Float): HouseBase(path, scale) {
    lateinit var door: HouseDoor

    init {
        ChimneySmoke.spawn(this, 105f, 10f, 225f)
    }

    override fun buildHouse() {
        val builder = houseView.builder
        builder.createNamedRoom("w1")
        builder.createNamedRoom("w2")
        builder.createNamedRoom("w3")
        builder.createNamedRoom("w4")
        val group = DisplayContainer(this, 2)
        group.randomMin = sizeMin.pickRandom()
        group.randomMax = sizeMax.pickRandom()
        val w = Window2(group, "w5")
        group.addChild(w)
        val h: HouseDoor = HouseDoor(group)
        h.dayTexture = "door_open-01"
        h.nightTexture = "door_close-01"
        // Entry point is given in pixels and scaled by pixelsPerMeter.
        h.enterScreenPoint = Vec2(908 * pixelsPerMeter, 1153 * pixelsPerMeter)
        h.doorAnimation.setStep(1)
        h.doorAnimation.setSpeed(80f)
        group.addChild(h)
        door = h
    }

    companion object {
        private val sizeMin =  FloatRange(6f, 6f)
        private val sizeMax =  FloatRange(19f, 19.5f)
    }
}
