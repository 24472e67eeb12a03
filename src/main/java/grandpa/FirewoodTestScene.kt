/*
 * Test scene that, on entry, builds a hidden firewood actor from the grandpa asset with the
 * firewood skeleton and loads it asynchronously. It adds the actor to the stage layer only if the
 * stage is still alive when loading ends. onStart resets the animation and queues the intro walk,
 * and onThink adds nothing.
 */
package grandpa

import app.arena.ArenaActor

class FirewoodTestScene : TestScene("grandpa_test") {

    private var frameCounter = 1


    override fun onEnter() {
        super.onEnter()
        val wood = ArenaActor(arena)

        wood.isVisible = false
        wood.name = "firewood"
        wood.assetName = "grandpa"
        wood.atlasName = "grandpa"
        wood.extraAtlases = arrayOf("firewood.skel")
        wood.boundsAnimation = "animation"

        wood.scale = 1f

        wood.loadAsync {

            // The load may finish after the stage is gone, and in that case the actor is dropped.
            if (!stage.isDisposed)
                stage.layer.addChild(wood)
        }
    }


    override fun update(dt: Long) {
        super.update(dt)
    }

    override fun onStart() {
        resetAnimation()
        addIntroAction()
    }

    override fun onThink() {

    }
}
