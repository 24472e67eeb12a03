/*
 * Builds a cat actor whose body is a CatBody made from the context's "cat" armature factory, and
 * passes taps to its BrowseScript. Each instance takes its name from the shared creature counter,
 * gets a square size of scale times 10 when added, and advances its body animation on each tick
 * while it plays.
 */
package cat

import app.street2.Actor
import app.street2.StreetCreatureContext as ActorContext
import config.FeatureFlags
import app.creature.Creature as ScriptedActor
import app.util.FloatRange
import rs.core.severe
import rs.lib.mp.pixi.PointerEvent

class Cat(context: ActorContext) : Actor(context) {
    companion object {
        @JvmField
        val walkRange = FloatRange(0.02f, 0.12f)
    }

    init {
        // Reads the shared counter and then increments it, so successive creatures get successive
        // numbers.
        name = "cat-" + ScriptedActor.instanceCount
        ScriptedActor.instanceCount++
        val factory = context.armatureFactoryCollection.getArmature("cat")
        setBody(CatBody(this, factory))
        sounds = arrayOf("cat-01")
    }

    fun getBody(): CatBody = bodyInstance as CatBody

    /** The walk steps CatSpawner sets; nothing reads them. */
    private var stepX = 0f
    private var stepY = 0f

    fun setStepX(value: Float) {
        stepX = value
    }

    fun setStepY(value: Float) {
        stepY = value
    }

    fun randomizeColors() {
        getBody().pickRandomColors()
    }

    override fun doAdded() {
        super.doAdded()
        this.setSize(FeatureFlags.getScale() * 10f, FeatureFlags.getScale() * 10f)
    }

    override fun doTap(e: PointerEvent) {
        // The tap is consumed even when the script is not a BrowseScript.
        e.consumed = true
        val script = this.script
        if (script is BrowseScript) {
            script.onTapped()
        } else {
            severe("Cat.onMouseDown() Not a browse script")
        }
    }

    override fun tick(time: Long) {
        if (isDisposed) return
        if (bodyInstance.playing) bodyInstance.advanceTime(time)
        super.tick(time)
    }
}
