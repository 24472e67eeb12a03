/*
 * Runs a cloud timer only while the landscape context is visible and the controller has been made
 * active. On each tick it spawns one cloud and rearms the timer with a new random delay. Cloud
 * actions go through runWhenReady, which starts loading the cloud atlas on first use and runs the
 * waiting action once the load finishes and the atlas has been handed to the cloud manager.
 * dispose removes both listeners, stops the timer and cancels any load.
 */
package app.sky

import app.thunder.LandscapeContextDelta
import app.random.RandomUtil
import app.time.Timer
import app.util.DeferredTask
import app.util.FloatRange
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.task.Task2
import rs.lib.mp.pixi.TextureAtlasLoadTask

// Drops cloud sprites into the landscape's clouds on a random timer, loading the
// cloud atlas on first use.
public class CumulusBoxController(
    private val cumulusBox: RecentItemSource,
) {
    private var visible: Boolean = false
    private var active: Boolean = false
    private var cloudsTask: TextureAtlasLoadTask? = null
    private var pendingCallback: DeferredTask? = null
    private val timer: Timer = Timer(1000)

    private val contextListener = object : ChangeListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.data as LandscapeContextDelta
            if (delta.changed) {
                setStageVisible(cumulusBox.getContext().isVisible())
            }
        }
    }

    private val timerListener = object : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            requestStop()
            restartTimer()
        }
    }

    init {
        timer.onTick.add(timerListener)
        val context = cumulusBox.getContext()
        context.onChange.add(contextListener)
        // Applies the starting visibility; since active starts false, the timer stays stopped
        // until setActive(true).
        setStageVisible(context.isVisible())
    }

    private val loadListener = Task2.OnFinishCallback {
        val task = cloudsTask ?: error("Required value was null.")
        // A cancelled or failed load leaves the atlas unset and drops the waiting action.
        if (task.isCancelled) return@OnFinishCallback
        if (task.error != null) return@OnFinishCallback
        // Hand the loaded atlas to the cloud manager.
        cumulusBox.getLandscape().getCloudManager().atlas = task.requireAtlas()
        pendingCallback?.run()
    }

    private val stopCloudsAction = DeferredTask {
        cumulusBox.getLandscape().getCloudManager().spawnCloud()
    }

    private val playCloudsAction = DeferredTask {
        // Clouds are scheduled only for the three weather ids that isCloudyWeather accepts, and
        // only while the landscape is playing.
        if (isCloudyWeather() && getLandscape().isPlay) {
            cumulusBox.getLandscape().getCloudManager().scheduleClouds()
        }
    }

    public fun dispose() {
        timer.onTick.remove(timerListener)
        timer.stop()
        cumulusBox.getContext().onChange.remove(contextListener)
        cloudsTask?.cancel()
    }

    public fun getCumulusBox(): RecentItemSource = cumulusBox

    private fun getLandscape(): ItemSource = cumulusBox.getLandscape()

    private fun isCloudyWeather(): Boolean {
        val weatherId = cumulusBox.getContext().weather.sky.clouds.getValue()
        return when (weatherId) {
            "partlyCloudy" -> true
            "fair" -> true
            "mostlyCloudy" -> true
            else -> false
        }
    }

    private fun loadClouds(pending: DeferredTask) {
        if (cloudsTask != null) return
        pendingCallback = pending
        val stage = cumulusBox.requireStage()
        val task = TextureAtlasLoadTask(stage.renderer, "landscape/sky/amelie_clouds", 4)
        task.onFinishCallback = loadListener
        task.start()
        cloudsTask = task
    }

    private fun restartTimer() {
        // The range 0 to 2400 goes to RandomUtil.lerp, and the result is multiplied by 1000 into
        // milliseconds, so a value of 1.5 gives a delay of 1500 ms.
        timer.setDelay((RandomUtil.lerp(FloatRange(0f, 2400f)) * 1000).toLong())
        timer.start()
    }

    private fun setStageVisible(visible: Boolean) {
        if (this.visible == visible) return
        this.visible = visible
        updateTimerState()
    }

    // The timer runs only while the context is visible and the controller is active.
    private fun updateTimerState() {
        val shouldRun = visible && active
        // Acts only on a change: with visible true and active false the timer is stopped, and
        // setActive(true) then starts it with a fresh random delay.
        if (timer.isRunning() == shouldRun) return
        if (shouldRun) restartTimer() else timer.stop()
    }

    public fun setActive(active: Boolean) {
        if (this.active == active) return
        this.active = active
        updateTimerState()
    }

    public fun requestPlay() {
        runWhenReady(playCloudsAction)
    }

    public fun requestStop() {
        runWhenReady(stopCloudsAction)
    }

    /**
     * With no load yet, the action is stored and a load starts. While loading, or after a failed
     * load, the action is dropped, so only the action that started the load runs later. Otherwise
     * it runs at once.
     */
    private fun runWhenReady(pending: DeferredTask) {
        val c1 = cloudsTask
        if (c1 == null) {
            loadClouds(pending)
            return
        }
        if (c1.isRunning) return
        if (c1.error != null) return
        pending.run()
    }

    public companion object
}
