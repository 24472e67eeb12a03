/*
 * Gives a scene a light-bulb garland at construction. Its buildScene makes one container with
 * randomly drawn spreads and puts two windows and the door on it.
 */
package app.garden

import app.door.HouseBase
import app.door.HouseDoor
import app.geometry.Vec2
import app.random.RandomUtil
import app.ui.lightbulbs.LightBulbsObject
import app.util.FloatRange
import app.window.DisplayContainer
import app.window.Window2

class GarlandDoorScene(path: String, scale: Float) : HouseBase(path, scale) {
    lateinit var door: HouseDoor
    /**
     * Keeps the container built in buildScene reachable after that call returns.
     */
    private lateinit var root: DisplayContainer
    init {
        val bulbs = LightBulbsObject("garland")
        bulbs.z = 245f
        bulbs.bulbCount = 2000
        bulbs.minAlphaOverride = 0.1f
        bulbs.speedOverride = 0.5f
        bulbs.setBulbStyle(1)
        addPart(bulbs)
    }

    override fun buildScene() {
        val root = DisplayContainer(this, 2).also { this.root = it }
        // Each build draws new spreads from SIZE and OFFSET, so two builds of this scene can
        // differ.
        root.spreadX = RandomUtil.valueInRange(SIZE)
        root.spreadY = RandomUtil.valueInRange(OFFSET)
        root.addChild(Window2(root, "w1"))
        root.addChild(Window2(root, "w2"))

        door = HouseDoor(root).apply {
            this.dayTexture = "door_open-01"
            this.nightTexture = "door_close-03"
            // No spread is set on this door, so it keeps whatever default HouseDoor gives.
            this.enterScreenPoint = Vec2(683f * scaleFactor, 1119f * scaleFactor)
            doorAnimation.setFrameDuration(120f)
            doorAnimation.setLoopMode(2)
        }
        root.addChild(door)

    }

    /**
     * Holds the ranges that root's spreadX and spreadY are drawn from.
     */
    companion object {
        private val SIZE = FloatRange(6.75f, 7.1666665f)
        private val OFFSET = FloatRange(0f, 0.5f)

    }
}
