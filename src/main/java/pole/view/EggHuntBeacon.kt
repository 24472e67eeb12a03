/*
 * While attached, hangs an egg from the egg hunt model inside the beacon1 child, and removes it
 * again on detach.
 */
package pole.view

import app.egg.EggActor
import app.landscape4.BaseScreen
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel
import rs.lib.mp.pixi.DisplayObjectContainer

class EggHuntBeacon : BaseScreen() {
    private var eggActor: EggActor? = null

    override fun onAttach() {
        val eggHuntModel: EggHuntModel = context.eggHuntModel
        val scale = getScaleFactor()
        val beacon = getContainer().getChildByName("beacon1") as DisplayObjectContainer
        // Uses egg 3 of the model; the cast above throws if beacon1 is not a container.
        val eggActor = EggActor(eggHuntModel.getEgg(3), landscapeView)
        eggActor.placeInContainer(beacon, 1020f, 340f)
        eggActor.scale = scale * 0.6f
        eggActor.distanceMeters = 50f
        // Index 0 puts the egg at the bottom of beacon1's child list; its scale is 0.6 of the
        // landscape scale.
        beacon.addChildAt(eggActor, 0)
        this.eggActor = eggActor
    }

    override fun onDetached() {
        eggActor?.let { it.parent?.removeChild(it) }
        eggActor = null
    }

}
