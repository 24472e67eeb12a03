/*
 * Shows the angel figure from the town sprite tree and keeps its colors matched to the scene
 * light. The light tint is applied once on attach and again on every full or time update.
 */
package scenery.parts

import app.landscape4.LandscapeSpriteTreePart
import app.thunder.ContextDelta
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree

class AngelPart(path: String) : LandscapeSpriteTreePart("landscape/town/angel", path) {
    override fun onSpriteTreeAttached() {
    }

    override fun onSpriteTreeDetached() {
    }

    override fun createSpriteView(spriteTree: SpriteTree): DisplayObjectContainer {
        return spriteTree.createDisplayObject("Angel") as DisplayObjectContainer
    }

    override fun shouldLoadSpriteTree(): Boolean {
        return true
    }

    override fun onAttach() {
        super.onAttach()
        applyLightTint()
    }

    private fun applyLightTint() {
        // The display object is only read after the base attach has run, which is why onAttach
        // calls super first; a null here stops with an error.
        val dob = displayObject ?: error("Required value was null.")
        val lightTransform = dob.requestColorTransform()
        context.applyTint(lightTransform, 225f, "light")
        dob.applyColorTransform()
    }

    override fun onDelta(delta: ContextDelta) {
        if (delta.fullUpdate || delta.timeUpdate) {
            applyLightTint()
        }
    }
}
