/*
 * Plays one sound through the pool manager's SoundPool, keeping a sample id from loading and a
 * stream id for the current playback. Each callback posts its work to the clock thread and drops
 * it if the sound has been disposed. Starting marks a play as pending. If the sample is not loaded
 * yet, a SoundLoadTask runs, and its completion calls onLoaded to start the stream. Volume, pan
 * and manager volume events go through updateVolume, which can start or stop a looping stream and
 * refreshes the per-stream levels.
 */
package app.event

import android.media.AudioManager
import android.media.SoundPool
import app.sound.AbstractTask
import app.sound.SoundInstance
import app.util.Clock
import rs.core.event.ChangeListener

class PooledSound(private val pool: SoundPoolManager, path: String) :
    SoundInstance(path) {

    /**
     * Sample id assigned by SoundLoadTask, and -1 until then. A streamId of 0 means no stream,
     * which is also what SoundPool.play returns on failure.
     */
    var soundId = -1
    private var streamId = 0
    /**
     * Set by onStart and cleared by onStop. A finished load starts a stream only while this is
     * still set.
     */
    private var playPending = false

    private var paused = false

    private val soundPool: SoundPool
        get() = pool.soundPool

    private val loadListener: ChangeListener<Any?>

    override fun onStart() {
        Clock.threadController().post {
            if (isDisposed()) return@post
            // A sound that loops forever is not restarted while a stream exists or a start is
            // already pending.
            if (isLoopingForever() && streamId != 0) return@post
            if (isLoopingForever() && playPending) return@post
            playPending = true

            // Until the sample is loaded, the load task is started once and playback waits for
            // onLoaded.
            if (!playback.isFinished) {
                if (!playback.isRunning)
                    playback.start()
                return@post
            }

            if (!playback.isSuccess()) return@post

            pauseStream()
        }
    }

    override fun onStop() {
        Clock.threadController().post {
            if (isDisposed()) return@post
            if (!playPending) return@post
            playPending = false
            if (streamId != 0) {
                soundPool.stop(streamId)
                streamId = 0
            }
        }
    }

    override fun onDispose() {

        if(this.isStarted()) pool.dispose()

        Clock.threadController().post {
            pool.manager.volumeEvent.removeListener(loadListener)
            if (streamId != 0) {
                soundPool.stop(streamId)
                streamId = 0
            }
        }
    }

    override fun onPanChanged(v: Float) {
        Clock.threadController().post {
            if (isDisposed()) return@post
            updateVolume()
        }
    }

    override fun onPausedChanged(value: Boolean) {
        Clock.threadController().post {
            if (isDisposed()) return@post

            if (paused == value) return@post
            applyPause(value)
            updatePauseState()
        }
    }

    override fun onVolumeChanged(value: Float) {
        Clock.threadController().post {
            if (isDisposed()) return@post
            updateVolume()
        }
    }

    override fun createPlayback(): AbstractTask {

        Clock.threadController().assertThread()

        return SoundLoadTask(pool, this, path)
    }

    /**
     * Called when the load task finishes. A failed load leaves the play pending with no stream.
     */
    fun onLoaded(task: SoundLoadTask) {
        if (!task.isSuccess()) return
        Clock.threadController().post {
            if (isDisposed()) return@post
            if (playPending)
                pauseStream()
        }
    }

    /**
     * The flag changes even without a stream, so pauseStream pauses a stream started later.
     */
    private fun applyPause(value: Boolean) {
        if (paused == value) return
        paused = value
        if (value) {
            if (this.streamId != 0)
                soundPool.pause(this.streamId)
        } else {
            if (this.streamId != 0)
                soundPool.resume(this.streamId)
        }
    }

    /**
     * Starts or stops the stream as the volume requires, then immediately pauses a newly started
     * stream if the sound is flagged paused.
     */
    private fun pauseStream() {


        updatePlayback()

        if (paused && streamId != 0) soundPool.pause(streamId)
    }

    private fun updatePlayback() {
        // Master volume applies only to the music stream type. Other stream types use 1.
        var masterVolume: Float =
            if (pool.streamType == AudioManager.STREAM_MUSIC) pool.manager.getVolume() else 1f
        // a near-silent master volume counts as muted
        if (masterVolume < 0.02) masterVolume = 0f
        val adjustedVolume = getVolume() * masterVolume
        val nextPlaying = adjustedVolume > 0.0f
        // Only a sound looping forever counts as already playing. A one-shot sound at audible
        // volume therefore plays a new stream on each call, while a looping one is only started,
        // or stopped once its volume reaches zero.
        val currentPlaying = this.streamId != 0 && isLoopingForever()
        if (nextPlaying == currentPlaying) return

        if (nextPlaying) {
            // Pan 1, volume 1 and master 1 give left 0 and right 1.
            val leftVolume = Math.min(1f,Math.max(0f,(1f - getPan()) / 2f * getVolume() * masterVolume))
            val rightVolume = Math.min(1f,Math.max(0f,(getPan() + 1f) / 2f * getVolume() * masterVolume))
            streamId =
                soundPool.play(soundId, leftVolume, rightVolume, 0, loop, getRate())
        } else {
            soundPool.stop(streamId)
            streamId = 0
        }
    }

    private fun updateVolume() {

        Clock.threadController().assertThread()

        if (playPending && isLoopingForever()) {
            updatePlayback()
        }

        // Same levels as play: pan 0, volume 0.5 and master 1 give 0.25 on each
        // side.
        val leftVolume = Math.min(1f,Math.max(0f,(1f - getPan()) / 2f * getVolume() * (if (pool.streamType == AudioManager.STREAM_MUSIC) pool.manager.getVolume() else 1f)))
        val rightVolume = Math.min(1f,Math.max(0f,(getPan() + 1f) / 2f * getVolume() * (if (pool.streamType == AudioManager.STREAM_MUSIC) pool.manager.getVolume() else 1f)))



        if (streamId != 0) {


            soundPool.setVolume(streamId, leftVolume, rightVolume)

        }
        updatePauseState()
    }

    private fun updatePauseState() {
        // With the pool cache enabled, pausing is left to the pool's autoPause. Otherwise a paused
        // sound is paused only while its volume is above zero, and any other state resumes the
        // stream.
        if (!pool.cacheEnabled) {
            val paused = paused && getVolume() > 0.0f
            if (streamId != 0) {
                if (paused)
                    soundPool.pause(streamId)
                else
                    soundPool.resume(streamId)
            }
        }
    }


    companion object {
        private fun onEvent(f: PooledSound) {
            if (f.isDisposed()) return
            f.updateVolume()
        }
    }

    init {

        // Manager volume events run updateVolume again, so master volume changes reach this
        // sound's stream.
        loadListener = object : ChangeListener<Any?> {
            override fun onEvent(value: Any?) {
                PooledSound.onEvent(this@PooledSound)
            }
        }


        Clock.threadController().post {
            pool.manager.volumeEvent.addListener(loadListener)
        }
    }
}
