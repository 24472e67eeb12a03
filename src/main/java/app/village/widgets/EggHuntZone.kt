/*
 * Places two egg actors from the context's egg hunt model onto the screen's ground_mc container
 * when attached, and takes them off when detached. onAttach builds actors for eggs 0 and 1 at
 * fixed positions, distances and rotations, gives both 0.65 times the screen scale factor, and
 * records them in eggActors so onDetached can find them.
 */
package app.village.widgets

import app.egg.EggActor
import app.landscape4.BaseScreen
import rs.lib.mp.pixi.DisplayObjectContainer

class EggHuntZone : BaseScreen() {
  private val eggActors = ArrayList<EggActor>()

  override fun onInit() {
  }

  override fun onAttach() {
    val groundMc = getContainer().getChildByName("ground_mc") as DisplayObjectContainer
    val egHuntModel = context.eggHuntModel
    val eggScale = getScaleFactor() * 0.65f
    val egg1 = egHuntModel.getEgg(0)
    val egg1Actor = EggActor(egg1, landscapeView)
    egg1Actor.placeInContainer(groundMc, 478.4f, 663.65f)
    egg1Actor.scale = eggScale
    egg1Actor.rotation = Math.PI.toFloat() / 2
    egg1Actor.distanceMeters = 40f
    groundMc.addChild(egg1Actor)
    val egg2 = egHuntModel.getEgg(1)
    val egg2Actor = EggActor(egg2, landscapeView)
    egg2Actor.placeInContainer(groundMc, 580f, 620f)
    egg2Actor.scale = eggScale
    egg2Actor.rotation = 0f
    egg2Actor.distanceMeters = 1000f
    groundMc.addChild(egg2Actor)
    eggActors.add(egg1Actor)
    eggActors.add(egg2Actor)
  }

  override fun onDetached() {
    // Each recorded actor is detached from whatever parent it has now, and the list is cleared so
    // a later attach starts empty.
    eggActors.forEach { it.parent?.removeChild(it) }
    eggActors.clear()
  }

  init {
    setDistance(1000f)
  }
}
