package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.DisplayObjectContainer

object ActorUtils {
    /**
     * Prepares the container that the street life adds its actors to. What it sets up is shown
     * nowhere (the actors keep their own depth order), so it changes nothing (README).
     */
    @JvmStatic
    fun initContainer(@Suppress("UNUSED_PARAMETER") container: DisplayObjectContainer) {
    }
}
