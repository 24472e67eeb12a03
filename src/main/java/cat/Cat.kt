package cat

import app.actor.Actor
import app.actor.ActorContext
import config.FeatureFlags
import app.script.ScriptedActor
import app.util.FloatRange
import rs.core.severe
import rs.lib.mp.pixi.PointerEvent

class Cat(context: ActorContext) : Actor(context) {
    companion object {
        @JvmField
        val walkRange = FloatRange(0.02f, 0.12f)
    }

    init {
        // The name takes the shared counter before it is incremented, so the first cat is "cat-0"
        // and each later one gets the next number.
        setName("cat-" + ScriptedActor.instanceCount)
        ScriptedActor.instanceCount++
        val factory = context.getArmatureLibrary().findArmatureFactory("cat")
        setBody(CatBody(this, factory))
        assetNames = arrayOf("cat-01")
    }

    fun getBody(): CatBody = super.getBodyComponent() as CatBody

    fun randomizeColors() {
        getBody().pickRandomColors()
    }

    override fun doAdded() {
        super.doAdded()
        this.setPosition(FeatureFlags.getScale() * 10f, FeatureFlags.getScale() * 10f)
    }

    override fun doTap(e: PointerEvent) {
        clearTap()
        val script = this.script
        if (script is BrowseScript) {
            script.onTapped()
        } else {
            severe("Cat.onMouseDown() Not a browse script")
        }
    }

    /**
     * Nothing runs once disposed; the body only advances its animation while it is playing, and
     * this happens before the base tick.
     */
    override fun tick(time: Long) {
        if (isDisposed) return
        if (getBodyComponent().isPlaying()) getBodyComponent().advanceTime(time)
        super.tick(time)
    }
}
