package app.landscape3

import app.egg.EggActor
import app.landscape4.BaseScreen
import rs.lib.mp.pixi.DisplayObjectContainer

class EggHuntPart : BaseScreen() {
    protected override fun updateVisuals() {
    }

    protected override fun initRoot() {
        val eggHuntModel = getModel().eggHunt
        val scale = this.scale
        // Throws ClassCastException if "rightWaterStones_mc" is missing or not a container.
        val container = getContainer().getChildByName("rightWaterStones_mc") as DisplayObjectContainer
        val waterEgg = eggHuntModel.getEgg(4)
        val eggActor = EggActor(waterEgg, getLandscapeContext())
        eggActor.placeInContainer(container, 482f, 865.95f)
        // The egg is drawn slightly smaller than the landscape scale, e.g. scale 2 gives 1.9.
        eggActor.scale = scale * 0.95f
        eggActor.setDistanceMeters(200f)
        container.addChild(eggActor)
    }
}
