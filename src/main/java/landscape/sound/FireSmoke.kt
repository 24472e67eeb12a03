/*
 * Shows a smoke puff sprite on a landscape screen and keeps it playing only while a time-of-day
 * schedule reports "on", or while an ad is playing. onStartShallow builds the schedule and the
 * sprite, so it must run before onAttach. onAttach adds the sprite, subscribes to schedule changes
 * and applies wind, intensity and color. After that, context deltas reapply the wind or only the
 * season color, and schedule events and activity changes switch playback on or off.
 */
package landscape.sound

import particle.PuffSprite as PuffSmoke
import app.time.TimeSchedule as AuthorItemSource
import app.time.TimeEvent as ItemSource
import app.dpi.LandscapeStage
import app.landscape4.BaseScreen
import app.thunder.LandscapeContextDelta
import app.thunder.LandscapeContext
import app.util.AdsState
import rs.core.event.ChangeListener

class FireSmoke(scale: Float) : BaseScreen("smoke") {
    private lateinit var smoke: PuffSmoke
    private lateinit var fireMonitor: AuthorItemSource
    init {
        setDistance(scale)
    }

    /**
     * Every schedule change only re-checks whether the smoke should play; the event value itself
     * is not read.
     */
    private val fireListener = object: ChangeListener<ItemSource> {
        override fun onEvent(value: ItemSource) {
            updateSmokePlay()
        }
    }

    private val model: LandscapeContext
        get() = context

    private val isFireOn: Boolean
        get() {
            // DEBUG is read at each check, so it follows the current ad state.
            return fireMonitor.currentEventName() == "on" || DEBUG
        }

    private fun applyParams() {
        var windSpeed = model.windSpeed()
        // A NaN wind counts as calm, so a real number is stored on the sprite and compared below.
        if (windSpeed.isNaN()) windSpeed = 0f
        var intensity = Float.NaN // no fire intensity is given anywhere: the default below applies
        if (intensity.isNaN()) intensity = 10f
        // Intensity therefore ends up as 10, or as 5 while an ad plays.
        if (AdsState.adPlaying) intensity = 5f
        smoke.intensity = intensity
        updateColor()

        val changed = if (smoke.windSpeed != windSpeed) {
            smoke.windSpeed = windSpeed
            true
        } else {
            false
        }

        // A running effect is restarted when the wind differs so the new speed takes effect; a
        // stopped one is left for updateSmokePlay to decide.
        if (this.isFireOn && changed) {
            smoke.stop()
            smoke.start()
        }
        this.updateSmokePlay()
    }

    private fun updateColor() {
        // Only the season id "winter" selects the snow tint; every other season uses the ground
        // tint.
        val season = if (this.model.season.id == "winter") "snow" else "ground"
        // The transform is requested from the sprite, filled in by the context for this screen's
        // distance and season, then applied back, so this order must hold.
        val fs = smoke.requestColorTransform()
        this.model.updateColorTransform(fs, getDistance(), season)
        smoke.applyColorTransform()
    }

    private fun updateSmokePlay() {
        val play = this.isFireOn
        // Returning early when the sprite already matches keeps repeated schedule events from
        // restarting the effect.
        if (smoke.isPlaying() == play) return
        smoke.stop()
        if (play) smoke.start()
        smoke.isPlay = play
    }

    override fun onDetached() {
        getContainer().removeChild(smoke)
        fireMonitor.onChange.remove(this.fireListener)
    }

    override fun onDispose() {
        // The monitor and smoke are made on start, so only a started screen releases them.
        if (this.started) {
            fireMonitor.dispose()
            smoke.dispose()
        }
    }

    override fun onDelta(delta: LandscapeContextDelta) {
        if (delta.fullChange || delta.windChanged) {
            this.applyParams()
        } else if (delta.seasonChanged) {
            this.updateColor()
        }
    }

    override fun onActiveChanged(value: Boolean) {
        // Activation alone never starts the smoke; the schedule must also be on.
        this.smoke.isPlay = value && this.isFireOn
    }

    override fun onStartShallow() {
        // The monitor follows the landscape's moment, so the on/off state changes as that time
        // passes the listed hours.
        fireMonitor = AuthorItemSource(model.moment)
        // times of day at which the fire goes on and off
        fireMonitor.setEvents(listOf(
            ItemSource(7f, "on"),
            ItemSource(10f, "off"),
            ItemSource(14f, "on"),
            ItemSource(16.083f, "off"),
            ItemSource(19f, "on"),
            ItemSource(20f, "off")
        ))

        val stage = LandscapeStage.getInstance()
        val textures = stage.textureRepo.landscapeShareTask.tree.requireTextures("Puff2")
        smoke = PuffSmoke(textures)
        val scale = this.getScaleFactor()
        smoke.scaleX = scale
        smoke.scaleY = scale
    }

    override fun onAttach() {
        getContainer().addChild(smoke)
        fireMonitor.onChange.add(this.fireListener)
        this.applyParams()
        smoke.isPlay = this.isPlaying() && this.isFireOn
    }

    companion object {
        private val DEBUG get() = AdsState.adPlaying
    }
}
