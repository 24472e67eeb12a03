package app.ufo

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
}
