package app.ufo

import app.geometry.Vec3
import app.physics2.AnimatedActor

/**
 * The saucer's flight command: an [AnimatedActor] at [speed] that plays the saucer's fly loop
 * ("fly/default_1", the first of Ufo.animNames, which it plays once loaded) while it moves to its
 * target or along its direction.
 */
class UfoMotion(speed: Float) : AnimatedActor(speed) {

    /** Kept only: what a reversed flight changes is shown nowhere (README). */
    var isReversed = false

    override fun getAnimationName(): String = "fly/default_1"

    /** The way the flight goes (x, y, z), as [direction] (the dog's abduction: one unit toward the saucer's side). */
    fun setAnimationOffset(offset: Vec3) {
        direction = offset
    }
}

/** The saucer's flight command by the name the dog's abduction gives it: its animation set with setAnimation. */
typealias UfoFlyActor = UfoMotion
