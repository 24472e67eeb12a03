/*
 * Plays one audio file through its own MediaPlayer, which is prepared asynchronously and then
 * started or paused as state changes arrive. The constructor builds the player and a preparation
 * task, then posts a subscription to the manager's volume events on the clock thread. Preparation
 * begins on the first stop() or setEnabled(true) call, and its finish signal runs onPrepared,
 * which applies volume and playback. Setters store their values in fields and end in
 * refreshPlayback or updateVolume, which touch the player only after preparation has succeeded, so
 * earlier settings take effect then. release detaches the listeners, frees the player and cancels
 * a running preparation.
 */
package app.event

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaPlayer.OnErrorListener
import android.media.MediaPlayer.OnPreparedListener
import report.ErrorReporter
import i18n.Localizer
import app.sound.Sound
import app.sound.SoundManager
import app.util.AppContextHolder
import app.util.Clock
import java.io.IOException
import kotlin.math.max
import kotlin.math.min
import rs.core.RsError
import rs.core.event.ChangeListener
import rs.core.severe
import rs.core.task.Task2
import rs.core.task.TaskResult

class MediaSound(manager: SoundManager, private val path: String) :
    Sound(manager) {

    private val updateListener: ChangeListener<Any?>

    private var playing = false

    val pan: Float
        get() = pan2
    val volume: Float
        get() = volume2

    /**
     * Converts the player's millisecond position to seconds, so 2500 ms gives 2.5. Before
     * preparation it reports 0 without querying the player.
     */
    override fun getPosition(): Float = if (!isPrepared) 0f else player.currentPosition * 0.001f
    override fun isPlaying(): Boolean = playing


    /**
     * True only after the preparation task has finished successfully. Calls to start, pause and
     * setVolume on the player are skipped until then.
     */
    private val isPrepared: Boolean
        get() = prepareTask.isFinished && prepareTask.isSuccess()
    private var active = false
    val isEnabled: Boolean
        get() = enabled3
    private var enabled3 = true

    private val prepareTask: MediaPrepareTask
    private val errorListener: OnErrorListener
    private var player: MediaPlayer
    /**
     * Stored volume (0..1) and pan (-1..1). leftVolume and rightVolume hold the per-channel levels
     * last computed by updateVolume.
     */
    private var volume2 = 1f
    private var pan2 = 0f
    private var leftVolume = 0.5f
    private var rightVolume = 0.5f

    /**
     * The error listener is cleared before the player is released, so no later callback reaches
     * this object. The unsubscription is posted to the clock thread, where the subscription was
     * made.
     */
    override fun release() {
        player.setOnErrorListener(null)
        player.release()

        Clock.threadController().post { unsubscribe(this@MediaSound) }
        if (prepareTask.isRunning)
            prepareTask.cancel()
    }

    /**
     * Starts preparation at most once, since a running or finished task returns early. The finish
     * handler is attached before start.
     */
    override fun stop() {
        if (prepareTask.isRunning || prepareTask.isFinished) return
        prepareTask.onFinishSignal.add {
            onPrepared(it)
        }
        prepareTask.start()
    }

    /**
     * Enabling first makes sure preparation has started, then sets the flag. If the player is not
     * ready yet, refreshPlayback leaves it stopped and onPrepared starts it later.
     */
    override fun setEnabled(active: Boolean) {
        if(this.active == active) return
        if (!active) {
            this.active = false
            refreshPlayback()
        } else {
            stop()
            this.active = true
            refreshPlayback()
        }
    }

    override fun setMuted(muted: Boolean) {
        player.isLooping = muted
    }

    /**
     * The early return compares the raw argument with the stored clamped value. The stored value
     * is clamped to 0..1, so 1.5 is kept as 1.
     */
    override fun setVolume(value: Float) {
        if (volume2 == value) return
        volume2 = min(1f, max(0f, value))
        updateVolume()
    }

    /**
     * Pan is clamped to -1..1 (for example, -3 becomes -1) before the channel levels are
     * recomputed.
     */
    override fun setPan(value: Float) {
        if (pan2 == value) return
        pan2 = value
        pan2 = min(1f, max(-1f, value))
        updateVolume()
    }

    override fun setLooping(v: Boolean) {
        if (enabled3 == v) return
        enabled3 = v
        refreshPlayback()
    }

    /**
     * The playing flag keeps start or pause from being called again for an unchanged state. An
     * IllegalStateException from the player is reported and does not propagate.
     */
    private fun applyPlayState(value: Boolean) {
        if (value == isPlaying())
            return
        playing = value
        if (value) {
            if (isPrepared) {
                try {
                    player.start()
                } catch (e: IllegalStateException) {
                    ErrorReporter.report(e)
                }
            }
        } else {
            if (isPrepared) {

                try {
                    player.pause()
                } catch (e: IllegalStateException) {
                    ErrorReporter.report(e)
                }
            }
        }
    }

    /**
     * Playback runs only when all of these hold: active, prepared, the enabled flag set and a
     * master volume above zero. A manager volume of 0 therefore pauses the player.
     */
    private fun refreshPlayback() {
        applyPlayState(active && isPrepared && isEnabled && manager.getVolume() > 0f)
    }

    /**
     * Each channel takes its share of the pan, is doubled and is scaled by the sound and master
     * volumes. Pan 0, volume 0.5 and master 1 give 2 × 0.5 × 0.5 = 0.5 on both sides.
     */
    private fun updateVolume() {
        leftVolume =
            2f * max(0f, (1f - pan) / 2f * volume) * manager.getVolume()
        rightVolume =
            2f * max(0f, (pan + 1f) / 2f * volume) * manager.getVolume()
        if (isPrepared) {
            try {
                player.setVolume(leftVolume, rightVolume)
            } catch (e: IllegalStateException) {
                severe(e)
            }
        }
    }

    /**
     * Runs when the preparation task finishes. On failure nothing is applied, so the player stays
     * silent.
     */
    private fun onPrepared(event: TaskResult) {
        if (prepareTask.isSuccess()) {
            updateVolume()
            refreshPlayback()
        }
    }

    /**
     * Logs the error. Returning false tells MediaPlayer the error was not handled, so it goes on
     * to call its completion listener if one is set.
     */
    private fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        severe("MediaPlayer error, what=$what, extra=$extra")
        return false
    }

    class MediaPrepareTask(private val path: String, private val player: MediaPlayer) : Task2() {

        override fun doStart() {
            var mp = path

            // relative paths and assets:// URLs are opened from the APK assets
            var fromAssets =
                !mp.contains("://") && !mp.startsWith("/")

            if (!fromAssets && mp.startsWith("assets://")) {
                mp = mp.substring("assets://".length)
                fromAssets = true
            }

            try {
                if (fromAssets) {
                    // An asset is passed as a file descriptor with its offset and length. The
                    // descriptor is closed once setDataSource has returned or thrown.
                    val afd =
                        AppContextHolder.getContext().assets.openFd(mp)
                    try {
                        player.setDataSource(
                            afd.fileDescriptor, afd.startOffset,
                            afd.length
                        )
                    } finally {
                        afd.close()
                    }
                } else {
                    player.setDataSource(mp)
                }
            } catch (e: IllegalArgumentException) {
                // Any failure to set the data source ends the task with a localized error, and
                // onPrepared then does nothing.
                errorFinish(RsError("error", Localizer.get("Error")))
                return
            } catch (e: IllegalStateException) {
                errorFinish(RsError("error", Localizer.get("Error")))
                return
            } catch (e: IOException) {
                errorFinish(RsError("error", Localizer.get("Error")))
                return
            }

            player.setOnPreparedListener(preparedListener)

            try {
                player.prepareAsync()
            } catch (e: Exception) {
                ErrorReporter.report(e)
                player.setOnPreparedListener(null)
                return
            }
        }

        /**
         * Detaches itself before marking the task done, which fires the finish signal that
         * MediaSound listens to.
         */
        private val preparedListener: OnPreparedListener =
            MediaPlayer.OnPreparedListener {
                player.setOnPreparedListener(null)
                this@MediaPrepareTask.done()
            }
    }

    companion object {


        private fun subscribe(manager: SoundManager, sound: MediaSound) {
            manager.volumeEvent.addListener(sound.updateListener)
        }

        private fun unsubscribe(sound: MediaSound) {
            sound.manager.volumeEvent.removeListener(sound.updateListener)
        }

        private fun onStateChanged(sound: MediaSound) {
            sound.refreshPlayback()
        }

        private fun onVolumeChanged(sound: MediaSound) {
            sound.updateVolume()
        }
    }

    init {
        player = MediaPlayer()

        val builder = AudioAttributes.Builder()
        builder.setLegacyStreamType(AudioManager.STREAM_MUSIC)
        player.setAudioAttributes(builder.build())

        errorListener = OnErrorListener { p0, what, extra ->
            onError(p0, what, extra)
        }

        player.setOnErrorListener(errorListener)


        // The task must exist before the updateVolume call below, because isPrepared reads it.
        // Here that call only fills leftVolume and rightVolume.
        prepareTask = MediaPrepareTask(path, player)

        updateVolume()

        // Any manager volume event re-evaluates whether the player should run and recomputes the
        // channel levels.
        updateListener = object : ChangeListener<Any?> {
            override fun onEvent(value: Any?) {
                onStateChanged(this@MediaSound)
                onVolumeChanged(this@MediaSound)
            }
        }

        Clock.threadController().post { subscribe(manager,this@MediaSound) }
    }
}
