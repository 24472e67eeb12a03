/*
 * Base for animation drivers that wrap a display body, expose an event dispatcher and start named
 * animations on numbered tracks.
 */
package app.animation

import rs.core.event.EventDispatcher2
import rs.lib.mp.pixi.DisplayObject

abstract class AnimationController(protected val body: DisplayObject) {
    val signals = EventDispatcher2()

    abstract fun setAnimation(
        trackIndex: Int,
        name: String,
        isLoop: Boolean,
        reverse: Boolean = false,
    )
}
