/*
 * Draws a pumpkin in the landscape with a day sprite and a night container that shows only while
 * the scene is dark and the pumpkin's light is on. Light changes from the landscape context and
 * the stage-added hook both run updateLighting. It picks color transforms for the current distance
 * and sets whether the night layer shows, and tick animates the glow only while that layer is
 * visible. Taps either toggle the light in the dark or play a random dog sound panned by screen
 * position. Listeners attached in init are removed in doDispose.
 */
package app.seasonal

import app.color.ColorVectors
import app.dpi.LandscapeStage
import app.geometry.Vec2
import app.landscape4.LandscapeView
import report.ErrorReporter
import config.FeatureFlags
import app.random.RandomUtil
import app.random.RandomSource
import app.track.TapListener
import app.util.AdsState
import math.range.NumericRangeBase
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Sprite
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import app.thunder.LandscapeContextDelta

class PumpkinActor(landscapeView: LandscapeView) : LandscapeActor(landscapeView, DisplayObjectContainer()) {
    private val daySprite: DisplayObject
    private val nightContainer: DisplayObjectContainer
    private val bodySprite: DisplayObject
    private val glowSprite: DisplayObject
    /**
     * Taps in the dark toggle this flag, and the night layer shows only when it and the context
     * darkness are both true.
     */
    private var lightOn: Boolean = true
    private val pointerHandler = TapListener()
    /**
     * Glow animation state: glowTimer climbs by glowStep per tick time unit up to glowPeriod, then
     * tick picks a new period and step.
     */
    private var glowTimer: Float = 0f
    private var glowPeriod: Float = 1f
    private var glowStep: Float = 0.001f
    private val dayTransform = ColorVectors.createVector()
    private val nightTransform = ColorVectors.createVector()
    private val dogVariants = arrayOf("dog-05", "dog-06", "dog-08", "dog-10")
    private val clickListener: TapListener.TapHandler = object : TapListener.TapHandler {
        override fun onTap(e: PointerEvent) {
            this@PumpkinActor.handleTap()
        }
    }
    private val deltaListener: ChangeListener<DeltaEvent> = object : ChangeListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            // Events can still arrive after dispose, and returning here keeps updateLighting from
            // running on a disposed actor.
            if (this@PumpkinActor.isDisposed) return
            val delta = value.delta as LandscapeContextDelta
            // Only full updates or light changes can alter the transforms or the darkness, so
            // other deltas are skipped.
            if (!delta.all && !delta.light) return
            this@PumpkinActor.updateLighting()
        }
    }

    init {
        name = "pumpkin"
        isInteractive = true

        val v2 = Vec2()
        DisplayUtil.getWorldPosition(this, v2)
        width = v2.components[0]
        height = v2.components[1]
        val s = 30f
        // The hit area is centered on the actor and at least 30 scaled units on each side, so a
        // small pumpkin still takes taps.
        v2.components[0] = v2.components[0].coerceAtLeast(FeatureFlags.getScale() * s)
        v2.components[1] = v2.components[1].coerceAtLeast(FeatureFlags.getScale() * s)
        hitRect = Rectangle(-v2.components[0] / 2f, -v2.components[1] / 2f, v2.components[0], v2.components[1])

        // checkNotNull throws IllegalStateException if the shared sprite tree is not loaded yet.
        val textureAtlas = checkNotNull(LandscapeStage.getInstance().textureRepo.landscapeShareTask.spriteTree)
        daySprite = textureAtlas.createDisplayObject("PumpkinDay") as Sprite
        daySprite.name = "day"
        getContainer().addChild(daySprite)

        nightContainer = textureAtlas.createDisplayObject("PumpkinNight") as DisplayObjectContainer
        nightContainer.name = "night"
        getContainer().addChild(nightContainer)

        // Both children must exist in the PumpkinNight object, because a null result fails the
        // cast during construction.
        bodySprite = nightContainer.getChildByNameOrNull("body") as DisplayObject
        glowSprite = nightContainer.getChildByNameOrNull("innerGlow") as DisplayObject

        pointerHandler.attach(this, clickListener)
        landscapeView.context.onChange.add(deltaListener)
    }

    private fun handleTap() {
        // In the dark a tap toggles the light and refreshes lighting at once. In daylight it only
        // plays one of the four dog sounds at random.
        if (landscapeView.context.light.isDark) {
            lightOn = !lightOn
            updateLighting()
            playSound("light_switch_1")
        } else {
            playSound(RandomUtil.pickRequired(dogVariants))
        }
    }

    private fun playSound(name: String) {
        val soundPool = landscapeView.context.soundPool ?: return
        val global = this.localToGlobal(Vec2(0f, 0f))
        // The position is taken in the landscape container's space, so the pan below follows where
        // the pumpkin sits in the view.
        val local = landscapeView.getContainer().globalToLocal(global)
        // stereo pan in -1..1 from the horizontal position on screen
        val pan = local.components[0] / landscapeView.width2 * 2 - 1
        // Volume is fixed at 0.1, and the sound name gets the core folder prefix.
        soundPool.playSound("core/$name", 0.1f, pan)
    }

    private fun updateLighting() {
        // A disposed view is an error only while the banner is shown; otherwise the call does
        // nothing.
        if (landscapeView.disposed) {
            if (AdsState.bannerShown) {
                throw RuntimeException("Landscape is already disposed, landscape=" + landscapeView.landscape)
            }
            return
        }
        val context = landscapeView.context
        val nightOn = context.light.isDark && lightOn
        var distance = distanceMeters
        // Distance falls back from distanceMeters to worldZ divided by the transition scale, then
        // to 1000 after a report. For example, worldZ 50 with scaleFactor 2 gives 25.
        if (distance.isNaN()) {
            if (landscapeView.hasTransition) {
                val transition = landscapeView.getTransition()
                distance = worldZ / transition.scaleFactor
            }
            if (distance.isNaN()) {
                ErrorReporter.report(IllegalStateException("distance is NaN"))
                distance = 1000.0f
            }
        }
        // The day and night layers use separate transforms at the same distance, and the night one
        // is computed with the "light" variant.
        context.computeColorTransform(dayTransform, distance)
        context.computeColorTransform(nightTransform, distance, "light")
        daySprite.setColorTransform(dayTransform)
        nightContainer.isVisible = nightOn
        // The night transform is applied only while the layer is visible, but the day sprite
        // always gets its transform.
        if (nightOn) {
            nightContainer.setColorTransform(nightTransform)
        }
    }

    override fun doDispose() {
        // Undoes the two registrations made in init before the base dispose runs.
        landscapeView.context.onChange.remove(deltaListener)
        pointerHandler.detach()
        super.doDispose()
    }

    protected override fun doStageAdded() {
        super.doStageAdded()
        // Sets the first visibility and colors once the actor is on stage, before any context
        // change arrives.
        updateLighting()
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        // Glow state freezes while the night layer is hidden and resumes from the same timer.
        if (!nightContainer.isVisible) return
        glowTimer += glowStep * dt
        if (glowTimer > glowPeriod) {
            glowTimer = 0f
            val rng = RandomSource.Default
            // The new period lies in 0.7..1.0 (0.7 plus up to 0.8, capped), and the new step is
            // 0.05..0.45 per thousand time units.
            glowPeriod = (0.7 + rng.nextFloat() * 0.8).coerceAtMost(1.0).toFloat()
            glowStep = (0.05f + rng.nextFloat() * 0.4f) / 1000f
        }
        // This is a triangle wave: phase is 0 at timer 0, peaks at glowPeriod when the timer
        // reaches half the period, and falls back to 0. With period 1 and timer 0.25, phase is
        // 0.5, so body alpha is 0.3 and glow alpha is 0.9. At the peak, the glow's 1.8 is capped
        // to 1.
        val phase = (glowPeriod - Math.abs(glowTimer - glowPeriod / 2f) * 2).toDouble()
        bodySprite.alpha = (0.2 + phase * 0.2).coerceAtMost(1.0).toFloat()
        glowSprite.alpha = (0 + phase * 1.8).coerceAtMost(1.0).toFloat()
    }
}
