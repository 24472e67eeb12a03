/*
 * Gives a house scene chimney smoke and a garland of light bulbs when it is constructed. Its
 * buildScene then lays out five rooms, hangs the door on the fourth room and adds a snow landscape
 * part.
 */
package app.garden

import app.door.HouseBase
import app.door.HouseDoor
import app.geometry.Vec2
import app.ui.lightbulbs.LightBulbsObject
import seasons.ChimneySmoke
import seasons.SnowLandscapePart

class BasketDoorScene(path: String, scale: Float) : HouseBase(path, scale) {
    /**
     * This is set only in buildScene, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var door: HouseDoor
    init {
        ChimneySmoke.attach(this, 15f, 17f, scale)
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
        builder.createSimpleRoom("w1")
        builder.createSimpleRoom("w2")
        builder.createNamedRoom("w3")
        val r4 = builder.createNamedRoom("w4")

        door = HouseDoor(r4).apply {
            this.dayTexture = "door_open-03"
            this.nightTexture = "door_close-01"
            // The entry point is given in unscaled units and multiplied by scaleFactor, so 897
            // with a scaleFactor of 0.5 lands at 448.5.
            this.enterScreenPoint = Vec2(897f * scaleFactor, 1105f * scaleFactor)
            this.spread = 8f
            doorAnimation.setFrameDuration(120f)
            doorAnimation.setLoopMode(2)
        }
        r4.addChild(door)

        builder.createBasicRoom("w5")
        // The snow part uses the same z of 245 as the garland bulbs set up in init.
        addPart(SnowLandscapePart("basket", 245f))
    }
}
