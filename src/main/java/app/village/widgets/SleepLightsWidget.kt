/*
 * Draws the time text into body_mc and manages a lights_mc group of window children that are lit
 * only during sleep time before the "sleep" event. A SleepMonitor fed with hour events, a
 * DateChangeMonitor that resets those events, and a Timer drive it: sleep changes recolor the
 * lights, date changes reset the hours, and each timer tick rerolls which windows show and
 * reschedules itself. doInit must run before attach, because attach uses the monitors and timer it
 * creates.
 */
package app.village.widgets

import app.color.ColorVectors
import app.landscape4.BaseScreen
import app.random.RandomSource
import app.thunder.ContextDelta
import app.time.DateChangeMonitor
import app.time.SleepMonitor
import app.time.SleepState
import app.time.Timer
import landscape.sound.FireSmoke
import rs.core.event.ChangeListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil

class SleepLightsWidget(name: String) : BaseScreen(name) {
    private lateinit var switchLightTimer: Timer
    private lateinit var dateChangeMonitor: DateChangeMonitor
    private lateinit var sleepMonitor: SleepMonitor
    private val dateChangeListener = DateChangeListener()
    private val sleepStateListener = SleepStateListener()
    private val lightColorTransform = ColorVectors.createVector()

    private val switchTimerListener = SwitchTimerListener()

    /**
     * Every lateinit field used by attach, detach and dispose is set here; the timer gets its tick
     * listener once, and a FireSmoke child is added at x 153.
     */
    override fun doInit() {
        val bundle = this.getLandscapeContext().world.forecast
        this.sleepMonitor = SleepMonitor(bundle)
        this.dateChangeMonitor = DateChangeMonitor(bundle)
        val timer = Timer(1000L, 1)
        timer.onTick.addListener(this.switchTimerListener)
        this.switchLightTimer = timer
        val fireSmoke = FireSmoke(700f)
        fireSmoke.x = 153f
        fireSmoke.y = 0f
        this.addChild(fireSmoke)
    }
    override fun doDispose() {
        // When the widget is not active this returns without disposing, so the monitors and the
        // timer listener stay as they are.
        if (!this.active) return
        this.sleepMonitor.dispose()
        this.dateChangeMonitor.dispose()
        this.switchLightTimer.onTick.removeListener(this.switchTimerListener)
    }

    override fun doAttach() {
        // Sleep events are set before refreshBody because updateLights reads
        // sleepMonitor.currentEventName; the timer is scheduled last, so syncLightTimer sees the
        // lights_mc visibility already set by updateLights.
        this.updateSleepTimes()
        this.sleepMonitor.onChange.addListener(this.sleepStateListener)
        this.dateChangeMonitor.events.addListener(this.dateChangeListener)
        this.refreshBody()
        this.updateWindows()
        this.scheduleLightSwitch()
    }
    override fun doDetach() {
        this.sleepMonitor.onChange.removeListener(this.sleepStateListener)
        this.switchLightTimer.stop()
        this.dateChangeMonitor.events.removeListener(this.dateChangeListener)
    }
    override fun doLandscapeContextChange(update: ContextDelta) {
        // A full update rerolls window visibility and redraws text and lights; a body change only
        // redraws; other deltas are ignored.
        if (update.fullUpdate) {
            this.updateWindows()
            this.refreshBody()
            return
        }
        if (update.bodyChanged) {
            this.updateBodyText()
        }
    }

    override fun doPlay(v: Boolean) {
        // The v flag is not read; play changes only re-check whether the timer should run.
        this.syncLightTimer()
    }
    private fun refreshBody() {
        this.updateBodyText()
    }

    private fun updateBodyText() {
        val text = TimeFormat.format(this.getLandscapeContext())
        // Every text redraw also re-evaluates light visibility, since updateLights follows the
        // fill.
        this.fillText(DisplayUtil.requireBitmap(this.getLandscapeRoot(), "body_mc"), 700f, text)
        this.updateLights()
    }

    private fun updateSleepTimes() {
        val sleepHour: Float
        val wakeHour: Float
        // At night the events fall at hours 2 and 10, otherwise at 23.5 and 7; only the first
        // event carries the name "sleep", which updateLights checks.
        if (this.getLandscapeContext().world.clock.isNight()) {
            sleepHour = 2f
            wakeHour = 10f
        } else {
            sleepHour = 23.5f
            wakeHour = 7f
        }
        val list = ArrayList<SleepState>()
        list.add(SleepState(sleepHour, "sleep"))
        list.add(SleepState(wakeHour, ""))
        this.sleepMonitor.setEvents(list)
    }

    private fun syncLightTimer() {
        val root = this.displayRoot as DisplayObjectContainer
        val onScreen = this.isOnScreen()
        val child = root.getChildByNameOrNull("lights_mc") as DisplayObjectContainer?
        val running = if (child != null) onScreen && child.isVisible else onScreen
        if (running) {
            this.switchLightTimer.start()
            return
        }
        this.switchLightTimer.stop()
    }

    private fun updateLights() {
        val isSleepTime = this.getLandscapeContext().sleep.isSleepTime()
        val root = this.displayRoot as DisplayObjectContainer
        val lights = root.getChildByName("lights_mc") as DisplayObjectContainer
        // Once the monitor reaches the event named "sleep", the windows are hidden and the timer
        // stops, even within sleep time.
        val visible = isSleepTime && this.sleepMonitor.currentEventName() != "sleep"
        if (visible != lights.isVisible) {
            lights.isVisible = visible
        }
        if (!visible) {
            this.switchLightTimer.stop()
            return
        }
        this.syncLightTimer()
        // lightColorTransform is filled from the context, then each child gets the fixed back
        // color multiplied by it, so all windows share one tint that follows the context.
        this.getLandscapeContext().applyLightColor(this.lightColorTransform, 700f, "light")
        var i = 0
        val childCount = lights.children.size
        while (i < childCount) {
            val child = lights.getChildAt(i)
            val colorTransform = child.requestColorTransform()
            ColorVectors.setBackColor(colorTransform, 0xffef7d)
            ColorVectors.multiply(colorTransform, this.lightColorTransform, colorTransform)
            child.applyColorTransform()
            i++
        }
    }

    // Next window switch happens after a random delay of 60 to 180 seconds.
    private fun scheduleLightSwitch() {
        val baseSeconds = 60f
        val maxSeconds = baseSeconds * 2f
        val seconds = baseSeconds + RandomSource.nextFloat() * maxSeconds
        // Seconds are truncated before scaling: 60 + 0.333 × 120 = 99.96 becomes 99, giving 99000
        // ms; the timer is then reset, and syncLightTimer decides whether it runs.
        this.switchLightTimer.setDelay((seconds.toLong()) * 1000L)
        this.switchLightTimer.reset()
        this.syncLightTimer()
    }

    private fun updateWindows() {
        val root = this.displayRoot as DisplayObjectContainer
        val child = root.getChildByName("lights_mc") as DisplayObjectContainer
        // Each id rolls its own 0.5 check, so windows 3, 4 and 5 still switch independently; names
        // are built as window<id>_mc, e.g. window6_mc, and a missing one throws.
        for (group in windowGroups) {
            val windowIds = group
            for (id in windowIds) {
                val visible = RandomSource.nextFloat() < 0.5f
                val window = child.getChildByNameOrNull("window$id" + "_mc")
                window!!.isVisible = visible
            }
        }
    }

    private inner class DateChangeListener : ChangeListener<Any?> {
        override fun onEvent(e: Any?) {
            this@SleepLightsWidget.onDateChanged()
        }
    }

    private inner class SleepStateListener : ChangeListener<SleepState> {
        override fun onEvent(e: SleepState) {
            this@SleepLightsWidget.onSleepStateChanged()
        }
    }

    private inner class SwitchTimerListener : ChangeListener<Timer> {
        /**
         * Each tick rerolls the windows and then sets a fresh random delay, so the switching keeps
         * going while the timer is allowed to run.
         */
        override fun onEvent(e: Timer) {
            this@SleepLightsWidget.onLightTimerTick()
            this@SleepLightsWidget.restartLightTimer()
        }
    }

    private fun onLightTimerTick() {
        this.updateWindows()
    }

    private fun restartLightTimer() {
        this.scheduleLightSwitch()
    }

    private fun onDateChanged() {
        this.updateSleepTimes()
    }

    private fun onSleepStateChanged() {
        this.updateLights()
    }

    companion object {
        /**
         * The grouping does not change what updateWindows does, since every id is handled on its
         * own.
         */
        private val windowGroups = arrayOf(
            intArrayOf(1),
            intArrayOf(2),
            intArrayOf(6),
            intArrayOf(3, 4, 5)
        )
    }
}
