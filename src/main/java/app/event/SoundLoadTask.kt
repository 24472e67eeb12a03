/*
 * Loads one sound file into the pool's SoundPool and finishes when the pool reports that sample as
 * loaded. doStart registers for the pool's load events, starts the load and stores the sample id
 * on the sound. The asynchronous completion arrives through handleLoadEvent. On finish the task
 * unregisters and tells the sound through onLoaded.
 */
package app.event

import i18n.Localizer
import app.sound.AbstractTask
import app.util.AppContextHolder
import app.util.Clock
import java.io.FileNotFoundException
import rs.core.RsError
import rs.core.file.PathUtils
import rs.core.severe
import rs.core.task.TaskResult

class SoundLoadTask(
    private val pool: SoundPoolManager,
    private val sound: PooledSound,
    private val path: String
) :
    AbstractTask() {

    private fun onSoundLoaded(event: SoundEvent) {
        handleLoadEvent(event)
    }

    private fun handleLoadEvent(event: SoundEvent) {

        Clock.threadController().assertThread()

        // All tasks share the pool's load event, so events for other sample ids are ignored. A
        // nonzero status ends the task with an error.
        if (sound.soundId != event.channel) return
        if (event.flags != 0) {
            errorFinish(RsError("error", Localizer.get("Error"), "status=${event.flags}"))
            return
        }
        done()
    }

    override fun doFinish(event: TaskResult) {
        pool.loadEvent.remove(this::onSoundLoaded)
        sound.onLoaded(this)
    }

    override fun doStart() {
        var path = this.path

        // A path without an extension gets .mp3, so "click" becomes "click.mp3". Asset paths are
        // then resolved under the manager's assets folder.
        if (PathUtils.getFileExtension(path) == null)
            path += ".mp3"

        // relative paths and assets:// URLs are loaded from the APK assets
        var fromAssets = !path.contains("://") && !path.startsWith("/")

        if (!fromAssets && path.startsWith("assets://")) {
            path = path.substring("assets://".length)
            fromAssets = true
        }

        pool.loadEvent.add(this::onSoundLoaded)

        val soundId: Int

        if (fromAssets) {
            val assets = AppContextHolder.getContext().assets
            try {
                val afd = assets.openFd(pool.manager.assetsPath + "/" + path)
                soundId = afd.use { pool.soundPool.load(it, 1) }
            } catch (e: FileNotFoundException) {
                val error = RsError("error", Localizer.get("Error"), "status=${e.message}")
                severe("Sound load error, path=" + this.path)
                errorFinish(error)
                return
            }

        } else {
            soundId = pool.soundPool.load(path, 1)
        }

        sound.soundId = soundId

        pool.addSound(sound, sound.soundId, this.path)

        if (isFinished)
            throw IllegalStateException("Finished too early unexpectedly")
    }

}
