package landscape.sound

import emitter.PuffSmoke
import schedule.AuthorItemSource
import schedule.ItemSource
import app.dpi.LandscapeStage
import app.landscape4.BaseScreen
import app.thunder.LandscapeContextDelta
import app.util.AdsState
import rs.core.event.ChangeListener
import rs.lib.mp.pixi.SpriteTree

class FireSmoke(scale: Float) : BaseScreen("smoke") {
    private lateinit var smoke: PuffSmoke
    private lateinit var fireMonitor: AuthorItemSource
    init {
        setInitialScale(scale)
    }

    private val fireListener = object: ChangeListener<ItemSource> {
        override fun onEvent(value: ItemSource) {
            updateSmokePlay()
        }
    }

    private val isFireOn: Boolean
        get() {
            // DEBUG is read once when the class loads, so a later change of ad state does not
            // affect this check.
            return fireMonitor.getCurrentState() == "on" || DEBUG
        }

    private fun applyParams() {
        var windSpeed = model.getWindSpeed()
        // A missing wind speed counts as calm.
        if (windSpeed.isNaN()) windSpeed = 0f
        var intensity = model.windModel.fire.getValue()
        if (intensity.isNaN()) intensity = 10f
        // While an ad plays, intensity is fixed at 5 regardless of the model value.
        if (AdsState.adPlaying) intensity = 5f
        smoke.setIntensity(intensity)
        updateColor()

        val changed = if (smoke.getWindSpeed() != windSpeed) {
            smoke.setWindSpeed(windSpeed)
            true
        } else {
            false
        }

        // Restarting only on a wind change avoids resetting puffs already in flight at an
        // unchanged speed.
        if (this.isFireOn && changed) {
            smoke.reset()
            smoke.start()
        }
        this.updateSmokePlay()
    }

    private fun updateColor() {
        val season = if (this.model.getLandscape().getSeason() == "winter") "snow" else "ground"
        val fs = smoke.requestColorTransform()
        this.model.updateColorTransform(fs, this.stageInfo, season)
        smoke.applyColorTransform()
    }

    private fun updateSmokePlay() {
        val play = this.isFireOn
        // Returning early keeps a playing smoke from being reset on every fire event.
        if (smoke.isPlaying() == play) return
        smoke.reset()
        if (play) smoke.start()
        smoke.isPlay = play
    }

    override fun detach() {
        this.container.removeChild(smoke)
        fireMonitor.changeEvent.remove(this.fireListener)
    }

    override fun disposeResources() {
        // Resources are released only once the screen reports it is disposed.
        if (this.disposed) {
            fireMonitor.dispose()
            smoke.dispose()
        }
    }

    override fun applyDelta(delta: LandscapeContextDelta) {
        if (delta.fullChange || delta.windChanged) {
            this.applyParams()
        } else if (delta.seasonChanged) {
            this.updateColor()
        }
    }

    override fun applyPlayState(value: Boolean) {
        this.smoke.isPlay = value && this.isFireOn
    }

    override fun createChildren() {
        fireMonitor = AuthorItemSource()
        // times of day at which the fire goes on and off
        fireMonitor.setItems(listOf(
            ItemSource(7f, "on"),
            ItemSource(10f, "off"),
            ItemSource(14f, "on"),
            ItemSource(16.083f, "off"),
            ItemSource(19f, "on"),
            ItemSource(20f, "off")
        ))
        // The monitor follows the clock of the model's fire source, so the on/off state changes as
        // that time passes the listed hours.
        fireMonitor.setSource(model.fireSource.clock)

        val stage = LandscapeStage.instance()
        val texturesLoader = stage.textureRepo.requireLoader()
        val textures = (texturesLoader.content as SpriteTree).requireTextures("Puff2")
        smoke = PuffSmoke(textures)
        val scale = this.getBaseScale()
        smoke.scaleX = scale
        smoke.scaleY = scale
    }

    override fun attach() {
        this.container.addChild(smoke)
        fireMonitor.changeEvent.add(this.fireListener)
        this.applyParams()
        // Play starts only if the screen is ready and the fire is on, even though applyParams may
        // have already set play.
        smoke.isPlay = this.isReady && this.isFireOn
    }

    companion object {
        private val DEBUG = AdsState.adPlaying
    }
}
