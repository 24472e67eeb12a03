package app.train

import app.landscape4.LandscapeView
import app.street.actor.MovingActor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

abstract class Wagon(val train: Train, landscapeView: LandscapeView, dob: DisplayObject): MovingActor(landscapeView, dob) {

    init {
        isInteractive = false
    }

    private fun flipMirrored(container: DisplayObjectContainer) {
        val children = container.children
        for (child in children) {
            if (child.data == "mirror") {
                // Tagged parts are counter-scaled against the travel direction so they keep their
                // orientation.
                child.scaleX = -train.directionSign.toFloat()
            }
            if (child is DisplayObjectContainer) {
                // Recurses so that tagged children at any nesting depth are flipped.
                this.flipMirrored(child)
            }
        }
    }

    fun updateMirror() {
        flipMirrored(getContainer())
    }

    /** A turn of the train's run; a wagon does nothing of its own on it (LocomotiveBase adds its horn). */
    protected open fun maybeTurnAround() {
    }

    fun refreshMirror() {
        flipMirrored(getContainer())
    }
}
