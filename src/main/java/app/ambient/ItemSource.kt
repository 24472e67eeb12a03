package app.ambient

import app.sound.SoundFactory
import app.sound.SoundManager
import app.sound.SoundPool2
import schedule.Scheduler

/** The numbered sound names' numbers ("multi_tweet-07"). */
typealias CacheBuster = app.util.CacheBuster

/**
 * A sound controller that plays its sounds by itself while started: its own pool and scheduler
 * (made when it starts, on that thread), its [volume], and whether it is playing.
 */
abstract class ItemSource(private val soundManager: SoundManager) {
    var volume = 1f

    var isPlaying = false
        private set

    var soundPool: SoundPool2? = null
        private set

    private var scheduler: Scheduler? = null

    fun scheduler(): Scheduler = checkNotNull(scheduler)

    fun start() {
        if (isPlaying) return
        isPlaying = true
        soundPool = SoundFactory.createPool(soundManager)
        scheduler = Scheduler()
        onStart()
    }

    fun stop() {
        if (!isPlaying) return
        onStop()
        isPlaying = false
        scheduler?.dispose()
        scheduler = null
        soundPool?.dispose()
        soundPool = null
    }

    protected abstract fun onStart()

    protected abstract fun onStop()
}
