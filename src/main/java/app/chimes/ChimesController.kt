/*
 * Plays clock chimes from the landscape's local time. While the moment is live and chimes are
 * enabled, a timer compares the current minute with the last one seen, and on a one-minute step it
 * plays an hour, half-hour or quarter-hour sound. Hour strikes go to an HourChimePlayer, and at
 * most one is kept active. All sounds go through one pool scaled by volume, and dispose detaches
 * the listeners added in init and updateTimer.
 */
package app.chimes

import app.sound.SoundFactory
import app.sound.SoundManager
import rs.core.event.ChangeListener
import app.time.ForecastState
import time.TimeUtils
import app.time.Timer
import app.thunder.LandscapeContext

class ChimesController(soundManager: SoundManager, context: LandscapeContext) {
    var volume = 1f

    /**
     * A different JVM name avoids a clash with the setVolume setter Kotlin already generates for
     * the volume property.
     */
    @JvmName("assignVolume")
    fun setVolume(value: Float) {
        volume = value
    }
    /**
     * Frame timer whose delta and tick events drive HourChimePlayer.
     */
    val clock = context.renderer.frameTimer
    private var enabled = false
    private val ticker = context.moment
    private val sounds = SoundFactory.createPool(soundManager)
    /**
     * Minute seen at the previous check; -1 means none has been recorded yet.
     */
    private var lastMinute = -1L
    private var timer = Timer(1000L)
    /**
     * The one strike sequence in progress; playHourChime replaces it and dispose cancels it.
     */
    private var activeChime: HourChimePlayer? = null

    /**
     * A change of moment may switch its live state, so the timer is re-evaluated.
     */
    private val stateListener = object : ChangeListener<ForecastState> {
        override fun onEvent(value: ForecastState) {
            updateTimer()
        }
    }

    private val timerListener = object : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            checkTime()
        }
    }

    init {
        ticker.onChange.add(stateListener)
        updateTimer()
    }

    private fun playHalfHour() {
        playSound("chimes_half_hour")
    }

    private fun playQuarterHour() {
        playSound("chimes_quarter_hour")
    }

    private fun checkTime() {
        val minutes = TimeUtils.toMinutes(ticker.getLocalTime())
        if (lastMinute != minutes) {
            // Sounds play only when time moved forward by exactly one minute. The first reading, a
            // jump of several minutes or a step backwards only records the minute. Example: 659
            // then 660 gives mins 0 and hours 11, so the hour chime for 11 plays; 675 gives mins
            // 15, a quarter-hour sound.
            if (lastMinute != -1L && minutes - lastMinute == 1L) {
                var mins = (minutes % 60).toInt()
                val hours = (minutes / 60f % 24).toInt()
                if (mins % 60 == 0) {
                    playHourChime(hours)
                } else if (mins == 30) {
                    playHalfHour()
                } else if (mins == 15 || mins == 45) {
                    playQuarterHour()
                }
            }
        }
        lastMinute = minutes
    }

    fun playSound(name: String, vol: Float = 1f) {
        var vol = vol
        // The requested volume is multiplied by the controller volume, and the name gets the core/
        // prefix before it reaches the pool.
        vol *= volume
        sounds.playSound("core/$name", (1f * vol), 0f, 0)
    }

    private fun updateTimer() {
        val value = ticker.isLive() && enabled
        // The timer runs only while the moment is live and chimes are enabled; returning when
        // nothing changed keeps the tick listener from being added twice.
        if (timer.isRunning() == value) return
        timer.setRunning(value)
        if (value) {
            timer.onTick.add(timerListener)
            // An immediate check records the current minute so that the next tick can detect a
            // one-minute step.
            checkTime()
        } else {
            timer.onTick.remove(timerListener)
        }
    }

    /**
     * Stops any strike sequence, releases the pool, stops the timer, then detaches from the
     * moment.
     */
    fun dispose() {
        val chime = activeChime
        if (chime != null) {
            chime.cancel()
            activeChime = null
        }
        sounds.dispose()
        if (timer.isRunning()) {
            timer.setRunning(false)
            timer.onTick.remove(timerListener)
        }
        ticker.onChange.remove(stateListener)
    }

    fun playCuckoo() {
        playSound("cuckoo_chime", 1f)
    }

    fun playHourChime(hour: Int) {
        if (this.activeChime != null) {
            activeChime!!.cancel()
        }
        var chime = HourChimePlayer(this)
        this.activeChime = chime
        // Hours map to 1..12 strikes: 0 and 12 give 12, 13 gives 1. At hours 12 and 20 a 2000 ms
        // melody plays before the strikes.
        val h12 = hour % 12
        chime.hour12 = if (h12 == 0) 12 else h12
        chime.melody = null
        if (hour == 12 || hour == 20) {
            chime.melody = "chimes_melody"
            chime.melodyLength = 2000f
        }
        chime.start()
        // The new player takes the current enabled state right after it starts.
        chime.setPlay(enabled)
    }

    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        updateTimer()
        // Disabling mutes the pool and passes the state to any strike sequence in progress.
        sounds.setMuted(!enabled)
        val chime = activeChime
        if (chime != null) {
            chime.setPlay(enabled)
        }
    }
}
