package app.scene2

import app.arena.ArenaActor
import app.arena.ScriptArenaActor
import app.landscape4.LandscapeView2

/**
 * The base of a standalone arena scene (SlideInScene): a script on an arena actor that it places
 * and moves itself. Its [doDispose] step runs when it ends; its anchor, the point its moves are
 * measured from, is its own actor.
 */
abstract class AuthorItemSource(id: String = "standalone_scene") : ScriptArenaActor(id) {
    /** The scene runs on its own (not as a part of another actor's script); nothing shown reads it: kept only. */
    var isStandalone = false
        private set

    fun setStandalone(value: Boolean) {
        isStandalone = value
    }

    /** The scene's own end step. */
    protected open fun doDispose() {
    }

    override fun onDispose() {
        super.onDispose()
        doDispose()
    }

    /** The actor goes back to its setup pose with no animation playing. */
    protected fun resetState() {
        resetAnimation()
    }

    fun getSpineActor(): ArenaActor = arenaActor

    fun setDirection(direction: Int) {
        arenaActor.direction = direction
    }

    fun getLandscape(): LandscapeView2 = arenaActor.landscapeView.landscape

    /** The point the scene's moves are measured from: its own actor. */
    fun getAnchor(): ArenaActor = arenaActor
}
