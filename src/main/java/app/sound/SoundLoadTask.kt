/*
 * Load task that registers itself with FileTaskRunner and adds the playback task of each sound to
 * the load.
 */
package app.sound

import i18n.Localizer
import rs.core.RsError
import rs.core.file.FileTaskRunner
import rs.core.file.RsFile
import rs.core.task.LoadTask

abstract class SoundLoadTask(private val pool: SoundPool2, private val dir: RsFile, val sounds: Array<SoundInstance>) :
    LoadTask() {
    override fun doStart() {
        FileTaskRunner.register(this)
        // An empty array adds nothing. The first sound whose file is missing finishes the task
        // with a translated error; sounds before it have already been added.
        if (sounds.isEmpty()) return
        for (sound in sounds) {
            val file = RsFile(sound.path)
            if (!file.exists()) {
                errorFinish(RsError("error", Localizer.translate("Error")))
                return
            }
            add(sound.playback)
        }
    }
}
