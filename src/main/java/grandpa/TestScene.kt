package grandpa

import app.arena.Arena
import village.AnimationActions

/**
 * A grandpa scene for trying a prop out on the stage (FirewoodTestScene): it plays in the actor's
 * arena, puts its props on the arena's actor layer ([stage]) and starts with the walk in
 * ([addIntroAction]). It enters (makes its props) before its own start step, and it picks no child
 * scenes.
 */
abstract class TestScene(id: String) : BaseScene(id) {
    /** The arena the test scene plays in. */
    val arena: Arena
        get() = spineRoot

    /** Where the scene's props are shown: the arena ([Arena.layer]); a disposed stage takes none. */
    val stage: Arena
        get() = spineRoot

    override fun onBeforeStart() {
        super.onBeforeStart()
        onEnter()
    }

    override fun onSceneStart() {
    }

    override fun createChildActors(): Array<AnimationActions> = emptyArray()
}
