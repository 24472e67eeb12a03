/*
 * Builds one plane from an atlas symbol and wraps its display tree in a PhysicsActor, which it
 * adds to the PlanesLocation found two parents up. updateVisuals sets the colour and visibility of
 * the body, skin and lights from the context's light state and the actor's horizontal flip. It
 * runs on attach, on full or light context deltas, and whenever the actor flips. Once attach
 * finishes, a TickListener on the renderer's frame timer blinks the top light, ticks the actor and
 * advances the current Script; detaching removes that listener and disposes the script. The actor
 * and the body/wing-light fields are lateinit, so doAttachDob must succeed before anything else
 * reads them.
 */
package airport.planes

import app.color.ColorVectors
import app.landscape4.BaseScreen
import app.thunder.ContextDelta
import app.util.AdsState
import app.util.Clock
import rs.core.event.ChangeListener
import rs.core.severe
import rs.lib.mp.gl.actor.PhysicsActor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.Stage
import script2.Script
import rs.core.event.SignalListener

class PlaneView(private val symbolId: String) : BaseScreen() {

    private lateinit var actor: PhysicsActor
    /**
     * This is a cast to the grandparent, so it throws if that node is not a PlanesLocation.
     */
    val planesPart: PlanesLocation
        get() = requireParent().requireParent() as PlanesLocation
    val isBoing1: Boolean
        get() = symbolId == "Boing1"

    /**
     * Set from outside through setSkin. updateVisuals recolours it together with any child of the
     * content named "skin".
     */
    private var skin: DisplayObject? = null
    private var top: DisplayObject? = null
    private var tailSpot: DisplayObject? = null
    private var topLight: DisplayObject? = null
    private lateinit var body: Sprite
    private var cabinLight: Sprite? = null
    private lateinit var closeWingLight: Sprite
    private var script: Script? = null
    /**
     * Held in a field so the same listener instance is registered on onFlipX. Each flip reruns
     * updateVisuals, so the wing-light tint follows the direction.
     */
    private val onActorFlipX = SignalListener { updateVisuals() }

    /**
     * Throws if the grandparent's atlas is not loaded yet. If the symbol cannot be created, it
     * logs and returns before the actor or any child reference is set.
     */
    override fun doAttachDob() {
        val parentPart = checkNotNull(parent)
        val part: PlanesLocation = parentPart.requireParent() as PlanesLocation
        val atlas = part.atlas ?: run {
            throw RuntimeException("PlanePart exists while planes sprite-tree is not loaded yet");
        }
        val dob = atlas.createDisplayObject(symbolId)
        if (dob == null) {
            severe("PlanePart.doAttachDob() failed to create dob, symbolId=${symbolId}")
            return
        }
        actor = PhysicsActor(dob)
        actor.data = this
        // body_mc and closeWingLight_mc are cast to non-null Sprite, so the symbol must contain
        // both or the cast throws. The other parts are optional and stay null when absent.
        val c = dob as DisplayObjectContainer
        this.displayObject = dob
        body = DisplayUtil.findByPath(c, "body_mc") as Sprite
        top = DisplayUtil.findByPath(c, "top")
        topLight = DisplayUtil.findByPath(c, "topLight_mc")
        tailSpot = DisplayUtil.findByPath(c, "tailSpot_mc")
        cabinLight = DisplayUtil.findByPath(c, "cabinLight_mc") as Sprite?
        closeWingLight = DisplayUtil.findByPath(c, "closeWingLight_mc") as Sprite
        // This looks up the same node as topLight and flips its visibility once, which inverts
        // whatever the symbol shipped with.
        val topLightMc = DisplayUtil.findByPath(c, "topLight_mc")
        topLightMc?.let { it.isVisible = !it.isVisible }
        // The actor's width comes from the body sprite alone, not from the whole container.
        actor.width = body.width
        part.getContainer().addChild(actor)

        // Both lights start hidden. The updateVisuals call below then shows them only when the
        // context light is on.
        closeWingLight.isVisible = false
        cabinLight?.isVisible = false

        actor.onFlipX.add(onActorFlipX)

        updateVisuals()
    }

    /**
     * Walks the tree depth-first. Every child named "label" gets scaleX 1 when the actor is
     * flipped and -1 when it is not. A "tailLabel" gets the same on its inner "label" child, or on
     * itself when it has none. The walk recurses into every container it meets.
     */
    private fun flipLabels(container: DisplayObjectContainer) {
        val children = container.children
        for (item in children) {
            val c = item as DisplayObject
            if (c.name == "label") {
                c.scaleX = if (actor.isFlipX) 1.0f else -1.0f
            }
            if (c.name == "tailLabel") {
                val label = (c as DisplayObjectContainer).getChildByNameOrNull("label") ?: c
                label.scaleX = if (actor.isFlipX) 1.0f else -1.0f
            }
            if (c is DisplayObjectContainer) {
                flipLabels(c)
            }
        }
    }

    /**
     * Does nothing unless the actor's content has a container child named "skin".
     */
    fun flipSkinLabels() {
        val c = actor.content as DisplayObjectContainer
        val skinMc = c.getChildByNameOrNull("skin")
        if (skinMc is DisplayObjectContainer) {
            flipLabels(skinMc)
        }
    }

    /**
     * Undoes onAttachFinished's listener registration, and drops the script so a later setScript
     * starts fresh.
     */
    override fun onDetached() {
        context.renderer.frameTimer.onTick.remove(ticker)
        script?.dispose()
        script = null
    }

    /**
     * Requires the display object to exist and to have a parent; otherwise checkNotNull throws
     * IllegalStateException.
     */
    override fun removePlaceholder() {
        val p = checkNotNull(this.displayObject)
        val parent = checkNotNull(p.parent)
        parent.removeChild(p)
    }

    override fun onDelta(delta: ContextDelta) {
        if (delta.all || delta.light) updateVisuals()
    }
    /**
     * Keeps script playback in step with the view's active state.
     */
    override fun onActiveChanged(z: Boolean) {
        script?.setPlay(z)
    }

    override fun onAttachFinished() {
        context.renderer.frameTimer.onTick.add(ticker)
    }

    /**
     * Returns early until attached. index is true while the context light is on. fs is the "light"
     * colour transform and is shared by the top light and the wing light.
     */
    fun updateVisuals() {
        if (!attached) return
        val c = actor.content as DisplayObjectContainer
        val index = context.light.isOn()
        applyColor(body, 200f)
        top?.let { applyColor(it, 200f) }
        skin?.let { applyColor(it, 200f) }
        c.getChildByNameOrNull("skin")?.let { applyColor(it, 200f) }
        val fs = Stage.getInstance().requestColorTransform()
        context.computeColorTransform(fs, 200f, "light")
        topLight?.let {
            it.isVisible = index
            if (index) DisplayUtil.applyColorTransform(it, fs)
        }

        // The tail spot follows the light state, but its light_mc and mask_mc children are always
        // hidden here. Both children must exist or checkNotNull throws.
        tailSpot?.let {
            it.isVisible = index
            val tailSpotC = it as DisplayObjectContainer
            val light = checkNotNull(tailSpotC.getChildByNameOrNull("light_mc"))
            val mask = checkNotNull(tailSpotC.getChildByNameOrNull("mask_mc"))
            light.isVisible = false
            mask.isVisible = false
        }

        cabinLight?.let {
            it.isVisible = index;
            if (index) applyColor(it, 200f, "light")
        }

        closeWingLight.isVisible = index
        // Green when not flipped, red when flipped
        val minColor = if (!actor.isFlipX) 0xff00 else 0xff0000
        // The tint is multiplied by fs, so the wing light's green or red is scaled by the same
        // light transform used for the top light.
        val filterStep2 = Stage.getInstance().requestColorTransform()
        ColorVectors.setTint(filterStep2, minColor)
        ColorVectors.multiply(filterStep2, fs)
        DisplayUtil.applyColorTransform(closeWingLight, filterStep2)
    }

    fun setSkin(e: DisplayObject?) {
        skin = e
    }

    fun getActor(): PhysicsActor {
        return this.actor
    }

    /**
     * Disposes any previous script, then copies the current play state into the new script before
     * starting it, so a script set while inactive starts paused.
     */
    fun setScript(script: Script) {
        this.script?.dispose()
        this.script = script
        script.setPlay(isPlaying())
        script.start()
    }


    /**
     * The event value must be a Number or the cast throws. tick ignores its argument and reads the
     * time from the frame timer instead.
     */
    inner class TickListener : ChangeListener<Any?> {
        override fun onEvent(e: Any?) {
            tick((e as Number).toLong())
        }

        fun tick(t: Long) {
            val time = context.renderer.frameTimer.time
            if (!AdsState.blinkingDisabled) {
                with(actor.content as DisplayObjectContainer) {
                    // The top light is visible only in the first 50 ms of each 1000 scaled
                    // milliseconds. For example, with timeScale 1, now=12030 gives 30, so it
                    // shows; now=12100 gives 100, so it hides. This overrides the visibility that
                    // updateVisuals set from the light state.
                    getChildByNameOrNull("topLight_mc")?.isVisible = Clock.now().toDouble() / AdsState.timeScale % 1000 < 50.0
                }
            }
            // The actor moves first, then the script advances with the same frame time.
            actor.tick(time)
            script?.advance(time)
        }
    }

    /**
     * Created once per view, so the same instance is added in onAttachFinished and removed in
     * onDetached.
     */
    private val ticker = TickListener()
}
