/*
 * Drives the lightning effect for a landscape. Each timer tick calls startThunder, which queues
 * bolts and then re-arms the timer with the next delay. Bolts come either from the next scripted
 * BoltSlot or from a random burst. Each bolt's start, pause and complete callbacks recompute
 * flashLevel as the largest duration among running bolts, tell the landscape when it changes, and
 * dispatch the flash and finish events. onFrame must be called every frame: updateState starts or
 * stops the cycle whenever "enabled and visible" differs from the timer's running state.
 * stopThunder finishes every bolt, stops the timer and releases the sound pool.
 */
package app.thunder

import app.random.RandomUtil
import app.sound.SoundFactory
import app.sound.SoundPool2
import app.task.TaskEvent
import app.task.TransferTask
import app.time.MathUtils
import app.time.Timer
import app.util.AdsState
import app.util.FloatRange
import app.util.GuideGate
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.event.EventDispatcher
import rs.core.p
import rs.core.severe
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.random.Random

class ThunderModel(private val landscape: LandscapeContext) {
    /**
     * Set only by dispose. After that, onFrame no longer calls updateState.
     */
    private var disposed = false
    /**
     * Caches the last peak so that listeners are notified only on change.
     */
    private var flashLevel = 0.0F
    private var soundEffect: SoundPool2? = null
    private var presets: Array<BoltSlot>? = null
    /**
     * This is the next slot to play; it wraps to 0 after the last slot.
     */
    private var presetIndex = 0
    /**
     * Each range value is multiplied by AdsState.timeScale and floored before use as a delay or
     * gap.
     */
    private val restDelayRange = FloatRange(5000.0F, 15000.0F)
    private val boltCountRange = FloatRange(1.0F, 3.0F)
    private val boltGapRange = FloatRange(200.0F, 700.0F)
    private val durationRange = FloatRange(100.0F, 300.0F)
    private val brightnessRange = FloatRange(0.4F, 1.0F)

    @JvmField
    var boltStartEvent = EventDispatcher<TaskEvent>()
    @JvmField
    var flashStartEvent = EventDispatcher<TaskEvent>()
    @JvmField
    var flashEndEvent = EventDispatcher<TaskEvent>()
    @JvmField
    var boltFinishEvent = EventDispatcher<TaskEvent>()

    private var enabled = true
    private val timer = Timer(1000L, 0)
    /**
     * stopThunder replaces this list instead of clearing it, so a reference taken earlier keeps
     * the old contents.
     */
    var activeBolts = ArrayList<TransferTask>()
        private set

    private val tickListener = object : ChangeListener<Any> {
        override fun onEvent(event: Any) {
            onTick(event as Timer)
        }

        fun onTick(source: Timer) {
            p("onTick()")
            startThunder()
        }
    }

    private val flashStartListener = object : TransferTask.Callback2 {
        override fun invoke(context: TransferTask) {
            updateLevel()
            val event = TaskEvent("boltFlashStart", context)
            flashStartEvent.dispatch(event)
        }
    }

    private val flashEndListener = object : TransferTask.Callback2 {
        override fun invoke(context: TransferTask) {
            updateLevel()
            val event = TaskEvent("boltFlashEnd", context)
            flashEndEvent.dispatch(event)
        }
    }

    private val finishListener = object : TransferTask.Callback2 {
        override fun invoke(context: TransferTask) {
            val index = activeBolts.indexOf(context)
            // A bolt missing here has already been removed, for example by stopThunder replacing
            // the list, so it is logged and no finish event is sent.
            if (index == -1) {
                severe("ThunderModel.onThunderboltFinish(), bolt not found, bolt.uin=" + context.id)
                return
            }
            activeBolts.removeAt(index)
            updateLevel()
            val event = TaskEvent("boltFinish", context)
            boltFinishEvent.dispatch(event)
        }
    }

    /**
     * The listener stays registered until dispose removes it.
     */
    init {
        timer.onTick.addListener(tickListener)
    }

    /**
     * Only running bolts count, so queued or finished bolts give 0 and isActive returns false.
     */
    private fun peakIntensity(): Float {
        val count = activeBolts.size
        var peak = 0.0F
        for (i in 0 until count) {
            val bolt = activeBolts[i]
            if (bolt.isRunning && bolt.duration > peak) {
                peak = bolt.duration
            }
        }
        return peak
    }

    private fun igniteThunder(delay: Long) {
        p("Ignite thunder, delay = $delay")
        timer.setDelay(delay)
        timer.start()
    }

    private fun randomDuration(): Long {
        return floor(RandomUtil.valueInRange(durationRange) * AdsState.timeScale).toLong()
    }

    /**
     * A 40% chance returns a value in [0, 0.5); otherwise it returns 0.
     */
    private fun randomOffset(): Float {
        val generator = Random.Default
        if (generator.nextFloat() < 0.4F) {
            return generator.nextFloat() / 2.0F
        }
        return 0.0F
    }

    /**
     * The result is clamped to [-1, 1]; for example, 0.9 plus 0.3 gives 1.2, which becomes 1.0.
     */
    private fun jitterValue(value: Float): Float {
        return min(1.0F, max(-1.0F, value + RandomUtil.lerp(-0.4F, 0.4F)))
    }

    private fun randomBrightness(): Float {
        return RandomUtil.valueInRange(brightnessRange)
    }

    private fun randomPan(): Float {
        return RandomUtil.lerp(-1.0F, 1.0F)
    }

    /**
     * The ratio, read against the range 1 to 5, is mapped onto the range 50 to 200 given as
     * arguments.
     */
    private fun flashDuration(value: Float): Long {
        return GuideGate.map(value, 1.0F, 5.0F, 50.0F, 200.0F).toLong()
    }

    private fun flashGain(value: Float): Float {
        return GuideGate.map(value, 1.0F, 5.0F, 1.0F, 0.1F)
    }

    private fun startThunder() {
        p("startThunder()")
        // Returning here skips igniteThunder, so this tick sets no new delay.
        if (AdsState.adPlaying && !AdsState.adsPaused) return
        // stopThunder mutes the pool, so each run unmutes it first.
        soundEffect?.setMuted(false)
        val presetList = presets
        if (presetList != null) {
            // Scripted sequence: play the next preset slot, cycling through the list
            val index = presetIndex
            val slot = presetList[index]
            // With three slots the index goes 0, 1, 2, 0, …
            presetIndex++
            if (presetIndex > presetList.size - 1) {
                presetIndex = 0
            }
            // A finished slot plays no bolt, but its delay still sets the next tick.
            if (!slot.isDone()) {
                // Values left as NaN or 0 in the preset are filled in randomly
                val bolt = slot.bolt
                // The slot keeps the same bolt object, so values filled on the first play stay for
                // every later play. endTime and progress are recomputed each time.
                if (bolt.duration.isNaN()) {
                    bolt.duration = randomBrightness()
                }
                if (bolt.offset.isNaN()) {
                    bolt.offset = randomPan()
                }
                if (bolt.scale.isNaN()) {
                    // Scale is jittered around the pan offset, so the two stay close.
                    bolt.scale = jitterValue(bolt.offset)
                }
                bolt.output = soundEffect
                // With the default repeats of 1, the label is "core/thunder-" followed by
                // formatNumber(1).
                bolt.label = formatSpriteName(slot.repeats)
                if (bolt.ratio.isNaN()) {
                    bolt.ratio = RandomUtil.lerp(1.0F, 5.0F)
                }
                if (bolt.startTime == 0L) {
                    bolt.startTime = randomDuration()
                }
                if (bolt.weight.isNaN()) {
                    bolt.weight = randomOffset()
                }
                bolt.endTime = flashDuration(bolt.ratio)
                bolt.progress = flashGain(bolt.ratio)
                bolt.startCallback = flashStartListener
                bolt.pauseCallback = flashEndListener
                bolt.completeCallback = finishListener
                activeBolts.add(bolt)
                val startEvent = TaskEvent("boltStart", bolt)
                boltStartEvent.dispatch(startEvent)
                // reset comes after the start event is dispatched, so listeners see the bolt
                // before it runs.
                bolt.reset()
            }
            igniteThunder(slot.delay)
            return
        }
        // Random burst; only the first bolt of the burst gets a sound
        val boltCount = RandomUtil.valueInRange(boltCountRange).roundToInt()
        p("nBolts=$boltCount")
        val baseOffset = randomPan()
        for (i in 0 until boltCount) {
            // Each bolt gets its own gap, while all bolts share baseOffset as the centre of their
            // scale jitter.
            val gap = floor(RandomUtil.valueInRange(boltGapRange) * AdsState.timeScale).toLong()
            val brightness = randomBrightness()
            val durationTicks = randomDuration()
            val ratio = RandomUtil.lerp(1.0F, 5.0F)
            val endTime = flashDuration(ratio)
            val progress = flashGain(ratio)
            val bolt = TransferTask(brightness, gap, durationTicks, endTime)
            bolt.ratio = ratio
            bolt.scale = jitterValue(baseOffset)
            val effect = soundEffect
            if (effect != null && i == 0) {
                bolt.output = effect
                bolt.label = "core/thunder-" + MathUtils.formatNumber(RandomUtil.randomInt(1, 5))
                bolt.progress = progress
                bolt.offset = baseOffset
            }
            bolt.weight = randomOffset()
            bolt.startCallback = flashStartListener
            bolt.pauseCallback = flashEndListener
            bolt.completeCallback = finishListener
            activeBolts.add(bolt)
            val startEvent = TaskEvent("boltStart", bolt)
            boltStartEvent.dispatch(startEvent)
            bolt.reset()
        }
        // After a burst, the next tick waits a scaled rest delay instead of a slot delay.
        igniteThunder(floor(RandomUtil.valueInRange(restDelayRange) * AdsState.timeScale).toLong())
    }

    private fun stopThunder() {
        p("stopThunder()")
        val size = activeBolts.size
        // finish() can reach finishListener, which removes entries from activeBolts, so the loop
        // walks a copy to avoid changing the list it iterates.
        val snapshot = ArrayList<TransferTask>(size)
        for (i in 0 until size) {
            snapshot.add(activeBolts[i])
        }
        for (bolt in snapshot) {
            bolt.finish()
        }
        activeBolts = ArrayList()
        timer.stop()
        soundEffect?.setMuted(true)
        // The pool is disposed and dropped, and updateState creates a new one on the next
        // start.
        soundEffect?.dispose()
        soundEffect = null
        updateLevel()
    }

    private fun updateLevel() {
        val level = peakIntensity()
        // Equal levels return early, so the landscape hears only real changes.
        if (flashLevel == level) return
        flashLevel = level
        landscape.notifyLevelChanged()
    }

    private fun updateState() {
        val visible = landscape.isVisible()
        val shouldRun = enabled && visible
        // It acts only on transitions. For example, if the timer is running and the landscape
        // becomes hidden, stopThunder runs once and later frames return here.
        if (timer.isRunning == shouldRun) return
        if (shouldRun) {
            val soundManager = landscape.soundManager
            if (soundEffect == null) {
                // The pool is created here on each restart, because stopThunder disposes it and
                // sets it to null.
                soundEffect = SoundFactory.instance.createPool(soundManager)
            }
            startThunder()
        } else {
            stopThunder()
        }
    }

    fun dispose() {
        disposed = true
        stopThunder()
        timer.onTick.removeListener(tickListener)
        soundEffect?.dispose()
        soundEffect = null
    }

    /**
     * Halves the level and adds 0.2 above 0.8. For example, 1.0 gives 0.7 and 0.6 gives 0.3; the
     * result is capped at 1.0.
     */
    fun getScaledLevel(): Float {
        var level = flashLevel * 0.5F
        if (flashLevel > 0.8F) {
            level += 0.2F
            if (level > 1.0F) return 1.0F
        }
        return level
    }

    fun isActive(): Boolean = flashLevel > 0.0F

    fun onFrame(event: DeltaEvent?) {
        if (disposed) return
        updateState()
    }

    /**
     * Passing null returns to random bursts. The current index is kept only while it still fits
     * the new array.
     */
    fun setPresets(newPresets: Array<BoltSlot>?) {
        presets = newPresets
        if (newPresets != null && presetIndex >= newPresets.size) {
            presetIndex = 0
        }
    }

    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        // The change takes effect immediately rather than waiting for the next onFrame.
        updateState()
    }

    class BoltSlot {
        private var done = false
        var repeats: Int = 1; private set
        /**
         * NaN fields mark values that startThunder fills in randomly when the slot is played.
         */
        val bolt: TransferTask = TransferTask(Float.NaN, 0L, 0L, 0L).also {
            it.offset = Float.NaN
            it.scale = Float.NaN
        }
        var delay: Long = 1000L

        fun isDone(): Boolean = done
    }

    companion object {
        /**
         * For example, 3 gives "core/thunder-" followed by formatNumber(3).
         */
        private fun formatSpriteName(index: Int): String {
            val indexString = MathUtils.formatNumber(index)
            return "core/thunder-$indexString"
        }
    }
}
