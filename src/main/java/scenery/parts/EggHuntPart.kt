/*
 * Places the egg-hunt model's egg at index 6 as an actor in the scene's second line on attach, and
 * removes it on detach. The actor and its container are kept so that removal targets the same
 * parent.
 */
package scenery.parts

import app.egg.EggActor
import app.landscape4.BaseScreen
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.model.landscape.eggHunt.Egg

class EggHuntPart : BaseScreen() {
    private var eggActor: EggActor? = null
    private var eggContainer: DisplayObjectContainer? = null

    override fun onAttach() {
        val eggHuntModel = context.eggHuntModel
        val density = getScaleFactor()
        val secondLine = getContainer().getChildByName("secondLine") as DisplayObjectContainer

        val next: Egg = eggHuntModel.getEgg(6)
        val eggActor = EggActor(next, landscapeView)
        val x = 975.5f
        val y = 396f
        eggActor.placeInContainer(secondLine, x, y)
        eggActor.scale = density * 0.65f
        eggActor.distanceMeters = 310f
        // Index 0 puts the egg behind every other child already in the second line.
        secondLine.addChildAt(eggActor, 0)
        this.eggActor = eggActor
        this.eggContainer = secondLine
    }

    override fun onDetached() {
        eggActor?.let { eggContainer?.removeChild(it) }
        eggActor = null
        eggContainer = null
    }
}
