/*
 * Owns a SoundPool shared by PooledSound instances and forwards its load-complete callbacks as
 * SoundEvents on loadEvent. The pool is built in a block posted to the clock thread, so soundPool
 * stays uninitialized until that block runs, and the code checks isInitialized before using it.
 * playSound clamps its arguments, gets a sound from the base class and starts it, while addSound
 * records loaded sounds by path and sample id. Mute changes and manager volume events drive
 * pool-wide autoPause and autoResume when caching is enabled.
 */
package app.event

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.media.SoundPool.OnLoadCompleteListener
import android.util.SparseArray
import app.sound.SoundInstance
import app.sound.SoundManager
import app.sound.SoundPool2
import app.util.Clock
import kotlin.math.max
import kotlin.math.min
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher

class SoundPoolManager(manager: SoundManager,val streamType: Int = AudioManager.STREAM_MUSIC) :
    SoundPool2(manager) {

    lateinit var soundPool: SoundPool
    private var muted2 = false

    val loadEvent = EventDispatcher<SoundEvent>()
    private val soundsById = SparseArray<PooledSound>()
    private val loadCompleteListener: OnLoadCompleteListener
    private val eventListener: ChangeListener<Any?>

    override fun createSound(path: String): SoundInstance {
        return PooledSound(this, path)
    }

    /**
     * Called from SoundLoadTask on the clock thread, but the maps are written on the handler
     * thread.
     */
    fun addSound(sound: PooledSound, soundId: Int, path: String) {
        Clock.threadController().assertThread()
        handler.post {
            sounds[path] = sound
            soundsById.put(soundId, sound)
        }
    }

    /**
     * Disposes every cached sound and clears both maps. It then releases the pool on the clock
     * thread if it was built, clearing its load listener first.
     */
    override fun onDispose() {
        handler.assertThread()
        Companion.instanceCount--
        for (soundPair in sounds.entries)
            soundPair.value.dispose()
        sounds.clear()
        soundsById.clear()
        Clock.threadController().post {
            if (::soundPool.isInitialized) {
                soundPool.setOnLoadCompleteListener(null)
                soundPool.release()
            }
            manager.volumeEvent.removeListener(eventListener)
        }
    }

    override fun onMutedChanged(b: Boolean) {
        Clock.threadController().post {
            if (isDisposed()) return@post

            muted2 = b
            updateAutoPause()
        }
    }

    override fun playSound(path: String, volume2: Float, pan2: Float, loop: Int) {

        handler.assertThread()

        // Pan is clamped to -1..1 and volume to 0..1 before being applied, so a volume of 1.4
        // becomes 1.
        var pan2 = min(1f,pan2)
        pan2 = max(-1f,pan2)

        var volume2 = min(1f,volume2)
        volume2 = max(0f,volume2)

        val sound = loadSound(path)

        sound.setVolume(volume2)
        sound.setPan(pan2)
        sound.loop = loop

        sound.onStart()
    }

    /**
     * Only with caching enabled: muting or a master volume of exactly 0 pauses all active streams
     * in the pool, and any other state resumes them.
     */
    private fun updateAutoPause() {
        Clock.threadController().assertThread()
        if (cacheEnabled) {
            val autoPause =
                this.muted2 || manager.getVolume() == 0f
            if (::soundPool.isInitialized) {
                if (autoPause)
                    soundPool.autoPause()
                else
                    soundPool.autoResume()
            }
        }
    }

    companion object {
        private var instanceCount: Long = 0

        private fun onEventUpdate(This: SoundPoolManager) {
            This.updateAutoPause()
        }
    }

    init {
        instanceCount++


        loadCompleteListener =
            OnLoadCompleteListener { soundPool, sampleId, status ->
                Clock.threadController().assertThread()
                loadEvent.dispatch(SoundEvent(sampleId, status))
            }


        eventListener = object : ChangeListener<Any?> {
            override fun onEvent(value: Any?) {
                Clock.threadController().assertThread()
                if (isDisposed()) return
                onEventUpdate(this@SoundPoolManager)
            }
        }


        Clock.threadController().post {

            manager.volumeEvent.addListener(eventListener)

            val builder = SoundPool.Builder()
            // At most eight streams play at once. The stream type sets the audio attributes used
            // for output.
            builder.setMaxStreams(8)
            val attrBuilder = AudioAttributes.Builder()
            attrBuilder.setLegacyStreamType(streamType)
            builder.setAudioAttributes(attrBuilder.build())
            this.soundPool = builder.build()

            soundPool.setOnLoadCompleteListener(loadCompleteListener)
        }
    }
}
