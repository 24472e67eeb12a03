package app.seasonal

import app.landscape4.LandscapeView
import rs.core.event.EventDispatcher
import rs.lib.mp.gl.actor.Actor2dScript
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * A ghost of the street life, or the death figure GhostsController keeps at one spot: a symbol of
 * the street's actors that drifts at its speed along its direction for its life span. Then its life
 * script ends and [dispatcher] hands that script on (its actor is the ghost).
 */
class Ghost(landscapeView: LandscapeView, symbol: DisplayObject?, name: String) :
    LandscapeActor(landscapeView, symbol ?: DisplayObjectContainer()) {
    /** Whether the figure bobs and fades: how either looks is shown nowhere, so they are kept only. */
    var shouldFloat = true
    var shouldFade = true

    /** The depth scale GhostsController sets (805 times the street's scale); nothing reads it. */
    @get:JvmName("getGhostZScale")
    var zScale = 1f

    /** How long the ghost lives once started, in ms. */
    var lifeSpan = 0f

    private var speed = 0f

    val dispatcher = EventDispatcher<Any>()

    init {
        this.name = name
    }

    fun setSpeed(value: Float) {
        speed = value
    }

    fun start() {
        runScript(LifeScript(this))
    }

    private class LifeScript(private val ghost: Ghost) : Actor2dScript(ghost) {
        private var age = 0f

        override fun onUpdate(dt: Long) {
            ghost.worldX += ghost.speed * dt * ghost.directionSign
            age += dt
            if (age >= ghost.lifeSpan) {
                finish()
                ghost.dispatcher.dispatch(this)
            }
        }
    }
}
