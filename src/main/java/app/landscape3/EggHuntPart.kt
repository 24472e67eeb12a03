/*
 * Places the water egg, number 4 in the egg hunt model, on the right water stones when this screen
 * attaches, and takes it away on detach.
 */
package app.landscape3

import app.egg.EggActor
import app.landscape4.BaseScreen
import rs.lib.mp.pixi.DisplayObjectContainer

class EggHuntPart : BaseScreen() {
    private var eggActor: EggActor? = null

    protected fun updateVisuals() {
    }

    override fun onAttach() {
        val eggHuntModel = context.eggHuntModel
        val scale = getScaleFactor()
        val container = getContainer().getChildByName("rightWaterStones_mc") as DisplayObjectContainer
        val waterEgg = eggHuntModel.getEgg(4)
        val eggActor = EggActor(waterEgg, landscapeView)
        eggActor.placeInContainer(container, 482f, 865.95f)
        // Slightly smaller than the screen's scale factor: a factor of 2 gives 1.9.
        eggActor.scale = scale * 0.95f
        eggActor.distanceMeters = 200f
        container.addChild(eggActor)
        this.eggActor = eggActor
    }

    override fun onDetached() {
        // Does nothing if onAttach never ran or the egg has no parent.
        eggActor?.let { it.parent?.removeChild(it) }
        eggActor = null
    }
}
