/*
 * Base for objects that own several named armatures and show one at a time inside display.
 * Subclasses supply createArmature, and getArmature builds and caches each armature on first use.
 * selectArmature swaps which armature's display is a child. play, stop and setTrackName decide
 * whether the chosen track is only set or also started, and setScale pushes a time scale to every
 * cached armature.
 */
package app.armature

import rs.core.event.EventDispatcher2
import rs.core.severe
import rs.lib.mp.pixi.DisplayObjectContainer

abstract class ArmatureController(val display: DisplayObjectContainer) {
    var currentArmature: Armature? = null
    protected lateinit var armatureFactory: ArmatureFactory
    private var trackName: String? = null
    var playing = false
    /** Keeps the body moving when a seated man's idle stop comes (SittingBehavior); set by nothing shown, so off (README). */
    var movementLocked = false
    private var active = false
    private var disposed = false
    /**
     * NaN means no time scale has been chosen yet; registerArmature applies the scale only once
     * one is set.
     */
    private var scale: Float = Float.NaN
    val events = EventDispatcher2()

    private val armatures = HashMap<String, Armature>()


    fun registerArmature(a: Armature) {
        armatures[checkNotNull(a.name)] = a
        if (!scale.isNaN()) {
            a.animationState.setTimeScale(scale)
        }
    }

    /**
     * Steps the current armature only while playing is true. If playing is set and no armature is
     * selected, checkNotNull throws.
     */
    fun advanceTime(ms: Long) {
        if (!playing) return
        checkNotNull(currentArmature).advanceTime(ms)
    }

    fun dispose() {
        selectArmature(null)
        armatures.forEach {
            it.value.reset()
        }
        disposed = true
    }

    protected open fun onArmatureSet() {

    }

    fun getArmature(name: String): Armature {
        armatures[name]?.let { return it }

        val armature = createArmature(name)
        registerArmature(armature)

        return armature
    }

    fun requireArmature(): Armature {
        return checkNotNull(currentArmature)
    }

    abstract fun createArmature(name: String): Armature

    fun selectArmature(name: String?): Armature? {
        // Also returns early for null when nothing is selected, since both names are then null.
        if (currentArmature?.name == name) return currentArmature

        val currentArmature = this.currentArmature
        if (currentArmature != null) {
            val armatureDisplay = currentArmature.display
            if (armatureDisplay.parent != null) {
                display.removeChild(armatureDisplay)
            }

            if (active) {
                currentArmature.animationState.clearTrack()
                this.currentArmature = null
            }
        }

        if (name == null) return null

        val armature = getArmature(name)

        val armatureDisplay = armature.display
        display.addChild(armatureDisplay)

        this.currentArmature = armature
        // When active, the track starts now; otherwise it is only set, to be started by a later
        // play.
        if (active) {
            armature.animationState.playTrack(trackName)
        } else {
            armature.animationState.setTrack(trackName)
        }

        onArmatureSet()
        events.dispatch()

        return armature
    }

    /**
     * Needs an armature selected and a track name set first; otherwise it logs and returns. An
     * existing track is kept and restarted instead of being replaced.
     */
    fun play() {
        if (active) return

        active = true

        val a = currentArmature
        if (a == null || trackName == null) {
            severe("no armature selected or track name is not set, skipped")
            return
        }

        val animationState = a.animationState
        if (!animationState.hasTrack()) {
            animationState.playTrack(trackName)
        }

        checkNotNull(animationState.currentTrack()).start()
    }

    fun setScale(scale: Float) {
        // The first call always passes this check, because NaN never equals any Float, including
        // NaN.
        if (this.scale == scale) return
        this.scale = scale

        armatures.forEach {
            it.value.animationState.setTimeScale(scale)
        }
    }

    /**
     * Only stores the name. It reaches an armature at the next selectArmature or play.
     */
    fun setTrackName(trackName: String) {
        if (this.trackName == trackName) return
        this.trackName = trackName

    }

    fun stop() {
        if (!active) return
        active = false
        val animationState = currentArmature?.animationState ?: return
        if (animationState.hasTrack()) {
            animationState.clearTrack()
        }
    }

}
