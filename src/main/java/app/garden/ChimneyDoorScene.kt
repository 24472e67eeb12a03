/*
 * Builds a house scene with six builder rooms and puts the door on a separate container. Each time
 * colors are applied, it passes the scene's color transforms on to the landscape, light, chimney
 * and snow layers.
 */
package app.garden

import app.door.HouseBase
import app.door.HouseDoor
import app.geometry.Vec2
import app.thunder.LandscapeContext
import app.window.DisplayContainer
import seasons.ChimneySmoke

class ChimneyDoorScene(path: String, scale: Float) : HouseBase(path, scale) {
    lateinit var door: HouseDoor
    init {
        ChimneySmoke.attach(this, 171f, 0f, scale)
    }

    override fun buildScene() {
        val builder = asHouse().builder
        builder.createBasicRoom("w1")
        builder.createNamedRoom("w2")
        builder.createNamedRoom("w3")
        builder.createBasicRoom("w4")
        builder.createBasicRoom("w5")
        builder.createBasicRoom("w6")

        // The door goes on its own DisplayContainer instead of on one of the builder rooms.
        val last = DisplayContainer(this, 1)
        door = HouseDoor(last).apply {
            this.dayTexture = "door_open-01"
            this.nightTexture = "door_close-01"
            this.enterScreenPoint = Vec2(1261f * scaleFactor, 1113f * scaleFactor)
            // A spread of 0 means that a path reading it, as DoorBenchController does, stops
            // exactly at the entry X.
            this.spread = 0f
            doorAnimation.setFrameDuration(120f)
            doorAnimation.setLoopMode(2)
        }
        last.addChild(door)
    }

    override fun applyColorTransforms(colorTransform: FloatArray, parentColorTransform: FloatArray?, forceUpdate: Boolean) {
        // The scene's own colorTransform is applied first, and then lightColorTransform under the
        // "light" key, both with offset.
        LandscapeContext.applyColor(context, this.colorTransform, offset)
        LandscapeContext.applyColor(context, this.lightColorTransform, offset, "light")
        // The safe call skips this step when no child is named "chimney".
        getContainer().getChildByNameOrNull("chimney")?.colorTransform = this.colorTransform
        val snowLayer = getContainer().getChildByNameOrNull("snow2")
        if (snowLayer != null) {
            // The snow layer hands out its transform to be filled under the "snow" key, and
            // applyColorTransform runs afterwards on the filled values.
            val colorTransform = snowLayer.requestColorTransform()
            LandscapeContext.applyColor(context, colorTransform, offset, "snow")
            snowLayer.applyColorTransform()
        }
    }
}
