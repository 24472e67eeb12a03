/*
 * Binds a physics actor to the LandscapeView that owns it. While on stage, the actor follows the
 * landscape's play state and ticks on the renderer's frame timer. Being added to the stage
 * subscribes it to the landscape's onPlayChange, and removal unsubscribes it and clears the
 * ticker, so the listener lives exactly as long as stage membership. The actor plays only while
 * the landscape plays and play simulation is off. Projection falls back to the view's transition,
 * which also fakes a distance when none is set.
 */
package yo.lib.mp.gl.landscape.actor

import app.gl.ChartTransform
import app.landscape4.LandscapeView
import app.landscape4.LandscapeView2
import app.thunder.LandscapeContext
import app.weather3.MomentWeather
import rs.core.event.ChangeListener
import rs.lib.mp.gl.actor.PhysicsActor
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Base class for actors that live in a LandscapeView
 */
open class LandscapeActor(@JvmField var landscapeView: LandscapeView, newChild: DisplayObject?) : PhysicsActor(newChild) {
    private var _projector: ChartTransform? = null

    private var isInsideStageAdded = false
    private val onStagePlayChange = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) = handleStagePlayChange()
    }

    /**
     * Play changes that arrive after disposal are ignored.
     */
    private fun handleStagePlayChange() {
        if (isDisposed) {
            return
        }
        updatePlayState()
    }

    private fun updatePlayState() {
        isPlay = landscapeView.isPlaying() && !isPlaySimulation
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The first state comes straight from the view; later changes go through updatePlayState.
        isPlay = landscapeView.isPlaying()

        val playControl = landscapeView.landscape.onPlayChange
        playControl.add(onStagePlayChange)

        ticker = landscapeView.context.renderer.frameTimer
    }

    override fun doStageRemoved() {
        val landscapeView = this.landscapeView
        // Playback is stopped before unsubscribing, and the ticker is dropped so that no frames
        // drive the actor off stage.
        isPlay = false

        val stage = landscapeView.landscape.onPlayChange
        stage.remove(onStagePlayChange)
        ticker = null
        super.doStageRemoved()
    }

    fun getContext(): LandscapeContext {
        return landscapeView.context
    }

    /** The landscape's context (its season, region, weather, wind), as the actors name it. */
    val context: LandscapeContext
        @JvmName("landscapeContext") get() = getContext()

    override var distanceMeters: Float
        get() {
        // NaN means no real distance was set, so worldZ is scaled by the transition instead;
        // worldZ 200 with scaleFactor 2 gives 100.
        return if (super.distanceMeters.isNaN()) {
            // we are faking distance
            worldZ / this.landscapeView.getTransition().scaleFactor
        } else {
            super.distanceMeters
        }
        }
        set(f) {
        super.distanceMeters = f
        }

    fun getLandscape(): LandscapeView2 {
        return this.landscapeView.landscape
    }

    fun getLandscapeInfo(): LandscapeInfo {
        return getLandscape().requireInfo()
    }

    /**
     * @return the vector scale of the LandscapeView that owns this actor
     */
    val landscapeVectorScale: Float
        get() {
        return this.landscapeView.getScaleFactor()
    }

    override var projector: ChartTransform?
        get() {
        // An explicitly set projector wins; otherwise the view's transition is used if it has one,
        // else null.
        return if (_projector == null && this.landscapeView.hasTransition) {
            this.landscapeView.getTransition()
        } else _projector
        }
    /**
     * by default actor uses landscape projector. Only use this method if you want to override.
     */
        set(projector) {
        // Setting null returns the actor to the landscape default.
        if (_projector == projector) {
            return
        }
        _projector = projector
        }

    /**
     * To be able override in sub classes
     */
    open val weather: MomentWeather
        get() = this.landscapeView.context.weather

    override var isPlaySimulation: Boolean
        get() = super.isPlaySimulation
        set(value) {
        // The play state is reapplied at once, so switching simulation on stops isPlay and
        // switching it off resumes it if the landscape is playing.
        super.isPlaySimulation = value
        updatePlayState()
    }
}
