/*
 * Shows a smoke puff that plays only while the scene is playing and a time schedule reports the
 * "ok" event. onStartShallow builds the schedule and the sprite. onAttach adds them and subscribes
 * to schedule changes, and onDetached undoes both. Changes from the schedule during live time fade
 * the smoke in or out, while a time jump or a full refresh switches it directly.
 */
package app.values

import app.dpi.LandscapeStage
import app.landscape4.BaseScreen
import app.thunder.ContextDelta
import app.time.TimeSchedule as AuthorItemSource
import app.time.TimeEvent as ItemSource
import particle.PuffSprite
import rs.core.event.ChangeListener

class FireSmokeScene : BaseScreen("smoke_mc") {
    private var fireActive = false
    /**
     * Records whether the moment is live, so that schedule changes in live time fade the smoke
     * rather than cut it.
     */
    private val fireListener = object : ChangeListener<ItemSource> {
        override fun onEvent(value: ItemSource) {
            fireActive = context.moment.isLive()
            updateSmokePlayback()
        }
    }
    private lateinit var smoke: PuffSprite
    private lateinit var fireMonitor: AuthorItemSource

    companion object {
        /**
         * Distance of the smoke, used for its z order and for its color transform.
         */
        private var smokeThreshold = 7000f
    }

    init {
        // Same value as the farthest distance in MountainsScene, so the smoke shares the z of the
        // farthest mountain layer.
        setOwnZ(smokeThreshold)
    }

    private fun applySmokeScale() {
        // A NaN time speed becomes 0. The sprite is restarted only when the speed really changed
        // and it was running, so that the new speed takes effect.
        val scale = context.timeSpeed().let { if (it.isNaN()) 0f else it }
        if (smoke.speed != scale) {
            smoke.speed = scale
            if (smoke.isPlaying()) {
                smoke.stop()
                smoke.start()
            }
        }
        updateSmokePlayback()
        applySmokeColor()
    }

    private fun applySmokeColor() {
        val t = smoke.requestColorTransform()
        val thresholdValue = smokeThreshold

        context.fillColorTransform(t, thresholdValue)
        smoke.applyColorTransform()
    }

    private fun updateSmokePlayback() {
        val shouldPlay = isPlaying() && "ok" == fireMonitor.currentEventName()
        // Returns early when playback already matches, so repeated calls do not trigger fades
        // again.
        if (smoke.isPlaying() == shouldPlay) return
        if (fireActive) {
            if (shouldPlay) smoke.fadeIn() else smoke.fadeOut()
        } else {
            if (shouldPlay) smoke.start() else smoke.stop()
            smoke.isPlay = shouldPlay
        }
    }

    override fun onDetached() {
        getContainer().removeChild(smoke)
        fireMonitor.onChange.remove(fireListener)
    }

    override fun onDispose() {
        // smoke and fireMonitor are lateinit and are only set in onStartShallow, so disposing them
        // before a start would throw.
        if (started) {
            fireMonitor.dispose()
            smoke.dispose()
        }
    }

    override fun onDelta(delta: ContextDelta) {
        if (delta.all || delta.timeChanged) {
            // A time jump or a full refresh clears fireActive, so the next playback change happens
            // at once.
            fireActive = false
            applySmokeScale()
        } else if (delta.light) {
            applySmokeColor()
        }
    }

    override fun onActiveChanged(active: Boolean) = updateSmokePlayback()

    override fun onStartShallow() {
        fireMonitor = AuthorItemSource(context.moment)
        // Pairs of time and event name. The smoke shows during "ok" spans, such as between the 0.5
        // and 3 entries.
        fireMonitor.setEvents(arrayListOf(
            ItemSource(0.5f, "ok"),
            ItemSource(3f, ""),
            ItemSource(6f, "ok"),
            ItemSource(7f, ""),
            ItemSource(8f, "ok"),
            ItemSource(13f, ""),
            ItemSource(14f, "ok"),
            ItemSource(20f, ""),
            ItemSource(21f, "ok"),
        ))
        // The positions and scale below are multiples of this factor, so the puff keeps its place
        // across view scales.
        val pixelsPerMeter = landscapeView.getTransition().scaleFactor

        smoke = PuffSprite(LandscapeStage.getInstance().textureRepo.landscapeShareTask.tree.requireTextures("Puff2")).apply {
            x = pixelsPerMeter * 935f
            y = pixelsPerMeter * 35f
            scaleX = pixelsPerMeter * .75f
            scaleY = pixelsPerMeter * .75f
            setOpacity(0f)
        }
    }

    override fun onAttach() {
        getContainer().addChild(smoke)
        fireMonitor.onChange.add(fireListener)
        applySmokeScale()
    }
}
