/*
 * Runs a village tractor as a loop of random waits and drives. playWanderScript starts a
 * DelayScript whose finish calls scheduleWander. That either waits again while the horse is on the
 * ROAD level, or loads the actor and hands it a VillageTractor script; an uncancelled finish
 * reaches doScriptFinish and starts the next wait. The skeleton skin combines a base tractor skin,
 * the bodyType skin and a seasonal dirt skin, and is rebuilt whenever bodyType changes.
 */
package village.tractor

import app.animation.SpineActor
import app.arena.ArenaActor
import app.scene.walk.VillageLevel
import app.util.AdsState
import app.village.VillageArena
import kotlin.random.Random
import kotlin.random.nextLong
import rs.core.event.ChangeListener
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.spine.CppSpineCompositeSkin
import script2.DelayScript
import script2.Script

class TractorActor(arena: VillageArena) : ArenaActor(arena) {
    private val villageArena: VillageArena = arena
    private var compositeSkin: CppSpineCompositeSkin? = null
    override var shadowName: String = "default"
    /**
     * Returning early ends the wander loop until something calls wanderNow.
     */
    private fun scheduleWander() {
        if (isDisposed || AdsState.adPlaying) return
        if (villageArena.horse.levelIdValue == VillageLevel.VillageLevelId.ROAD) {
            playWanderScript()
        } else {
            loadAsync { startWander(this@TractorActor, it) }
        }
    }

    /**
     * Cancelled delays are ignored, so cancelling the running script starts no new wander.
     */
    private val wanderListener = object : ChangeListener<Script> {
        override fun onEvent(value: Script) {
            if (value.cancelled) return
            scheduleWander()
        }
    }

    /**
     * An equal value skips the rebuild; any new value must name a skin in the skeleton, or
     * rebuildSkin throws.
     */
    var bodyType = "man/blue"
        set(value) {
            if (field == value) return
            field = value
            rebuildSkin()
        }

    /**
     * Measures the default pose with lights off, then clears track 0; lightsOn stays false
     * afterwards until setLightsOn changes it. The bounds are multiplied by scale, 0.17 from init.
     */
    override fun computeBounds(): Rectangle {
        setLightsOn(false)
        spineObject.state.setAnimation(0, "default", true)
        updateLights()
        spineObject.update(0f)
        val bounds = spineObject.getBounds(0)
        spineObject.state.clearTrack(0)
        spineObject.state.setEmptyAnimations(0f)
        return bounds.scaled(scale)
    }

    var lightsOn: Boolean = true
        private set

    override fun onSkinApplied() {
        spineObject.setSlotColor4("shadow_tractor", ownerArena.backdropColor)
    }

    fun wanderNow() {
        if (isDisposed) return
        playWanderScript()
    }

    override fun rebuildSkinOnLoad() {
        rebuildSkin()
    }

    /**
     * When on, each light slot gets the light_line attachment; when off, it gets an empty name.
     */
    fun updateLights() {
        lightSlots.forEach {
            spineObject.setAttachment(it, if (lightsOn) "Light_2/light_line" else "")
        }
    }

    fun setLightsOn(value: Boolean) {
        if (lightsOn == value) return
        lightsOn = value
        updateLights()
    }

    override fun doDispose() {
        setCompositeSkin(null)
    }

    override fun doScriptFinish(script: Script) {
        if (script.cancelled) return

        playWanderScript()
    }

    init {
        setBoundsAnimation("default")

        name = "tractor"
        setAssetName("tractor")
        setAtlasName("tractor")
        setExtraAtlases(arrayOf("tractor.skel"))
        setFacing(2)
        scale = 0.17f
        setTurnSpeed(1.0f)
        setWalkSpeed(600f)
        setStepSize(1f)
        setPivotRadius(1f)
        setDropSize(1f)
    }

    /**
     * The wait is drawn from wanderInterval and divided by AdsState.speedFactor, e.g. 60000 ms at
     * factor 2 gives 30000 ms; it ticks on the renderer's ticker.
     */
    private fun playWanderScript() {
        if (isDisposed) return
        val wanderScript =
            DelayScript((Random.nextLong(wanderInterval) / AdsState.speedFactor).toLong())
        wanderScript.ticker = landscape.renderer.ticker
        wanderScript.finishEvent.add(wanderListener)
        runScript(wanderScript)
    }

    /**
     * Destroys the previous native skin before replacing it; the same skin is a no-op, and null
     * from doDispose destroys the last one.
     */
    private fun setCompositeSkin(skin: CppSpineCompositeSkin?) {
        if (compositeSkin == skin) return
        compositeSkin?.destroy()
        compositeSkin = skin
    }

    /**
     * Adds base, body, then snow or summer dirt by calendar season; a missing skin makes
     * checkNotNull throw IllegalStateException before setSkin runs.
     */
    private fun rebuildSkin() {
        val skeleton = spineObject.skeleton
        val skin = CppSpineCompositeSkin("current")
        var source = checkNotNull(skeleton.findSkin("tractor/blue"))
        skin.addSkin(source)

        source = checkNotNull(skeleton.findSkin(bodyType))
        skin.addSkin(source)

        source = checkNotNull(skeleton.findSkin(if (landscape.context.calendar.season == "winter") "dirt/snow" else "dirt/summer"))
        skin.addSkin(source)

        skeleton.setSkin(skin)
        setCompositeSkin(skin)
    }

    companion object {
        private val wanderInterval = LongRange(30 * 1000L, 20 * 60 * 1000L)

        val skinNames: Array<String> = arrayOf("default", "lights")

        val lightSlots = arrayOf("light_line2", "light_line")

        /**
         * Picks direction 1 or 2 evenly, though updateDirection picks it again before the script
         * runs.
         */
        private fun startWander(e: TractorActor, spineActor: SpineActor) {
            e.direction = if (Random.nextFloat() < 0.5f) 1 else 2
            val script = VillageTractor()
            script.actor = e
            script.updateDirection()
            e.runScript(script)
        }
    }
}
