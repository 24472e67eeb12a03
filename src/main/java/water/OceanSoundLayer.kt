/*
 * Manages three ocean sound loops whose volumes follow the landscape's wind speed. createLayerTask
 * loads the loops into a pool, and the resulting OceanLoadTask hands them to the layer in order.
 * The layer keeps the loops paused while disabled. It recomputes the mix on each landscape change,
 * listening only while unmuted and enabled. syncPlayback keeps that listener registration in step
 * with the enabled and muted flags.
 */
package water

import app.zipdownload.ZipDownloadTask
import app.thunder.LandscapeContext
import rs.core.event.DeltaEvent
import rs.core.file.Directory
import rs.core.task.TaskResult
import app.sound.SoundFactory
import app.sound.SoundInstance
import app.sound.SoundLoadTask
import app.sound.SoundPool2
import app.sound.SoundSettings
import app.util.Clock
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.AppdataServer

class OceanSoundLayer(private val landscapeContext: LandscapeContext, private val loadTask: OceanLoadTask) : SoundSettings(landscapeContext.soundManager) {
    /**
     * Indexes 0 to 2 follow the load order in createLayerTask, so ocean1 is ocean1.ogg and so on.
     */
    private val ocean1 = loadTask.loops[0]
    private val ocean2 = loadTask.loops[1]
    private val ocean3 = loadTask.loops[2]

    init {
        // Every loop starts silent and gets its level only when applyVolume first runs.
        ocean1.setVolume(0f)
        ocean2.setVolume(0f)
        ocean3.setVolume(0f)

        ocean1.setPaused(!isEnabled())
        ocean2.setPaused(!isEnabled())
        ocean3.setPaused(!isEnabled())
    }

    // keeps the landscape change listener registered only while unmuted and enabled
    private fun syncPlayback() {
        val newPlayback = !isMuted() && isEnabled()
        val oldPlayback = landscapeContext.onChange.has(this::onLandscapeContextChange)

        // Returning early when nothing changed keeps the same bound listener from being added
        // twice or removed when absent.
        if (newPlayback == oldPlayback) return

        if (newPlayback) {
            landscapeContext.onChange.add(this::onLandscapeContextChange)
        } else {
            landscapeContext.onChange.remove(this::onLandscapeContextChange)
        }
    }

    companion object {
        fun createLayerTask(landscapeContext: LandscapeContext, dir: Directory): OceanLoadTask {
            val pool = SoundFactory.createPool(checkNotNull(landscapeContext.soundManager))
            val task = OceanLoadTask(pool, dir, arrayOf(
                    pool.loadLooping(dir.getPath() + "/ocean1.ogg"),
                    pool.loadLooping(dir.getPath() + "/ocean2.ogg"),
                    pool.loadLooping(dir.getPath() + "/ocean3.ogg")
            ))

            // The appdata files are marked as used when the load task signals its start.
            task.onStartSignal.add(::prepareAppdata)

            return task
        }

        private fun prepareAppdata(e: TaskResult) {
            markSoundFilesUsed()
        }

        fun createAppdataPack(): ZipDownloadTask {
            val serverUrl = AppdataServer.getServerUrl() + "/water"
            return OceanSoundPack("ocean_sound_pack", serverUrl)
        }

        private fun markSoundFilesUsed() {
            // markFileUsage must be called on the clock's thread, and this check enforces that.
            // The age 604800000 ms is 7 days.
            Clock.threadController().checkThread()
            YoModel.appdataRepo.markFileUsage("water/ocean_sound_pack_0", 604800000L)
        }

        class OceanSoundPack(fileName: String, serverDirUrl: String) : ZipDownloadTask(fileName, 0, serverDirUrl, "appdata/water") {
            override fun buildServerDir(dir: String?): String {
                val serverUrl = AppdataServer.getServerUrl(dir)
                return "${serverUrl}/water"
            }
        }
    }

    class OceanLoadTask(pool: SoundPool2, dir: Directory, val loops: Array<SoundInstance>) : SoundLoadTask(pool, dir, loops)

    // mixes the three ocean loops by the normalized wind speed
    private fun applyVolume() {
        val info = landscapeContext.weather.wind
        /**
         * If no wind speed is provided, the speed stays 0 and the mix is the calm-water mix.
         */
        var normalSpeed = 0f
        if (info.speed.isProvided()) {
            normalSpeed = Math.pow(( WaterLayer.normalizeWindSpeed(info.speed.getValue())).toDouble(), 1.5).toFloat()
        }
        /**
         * wave is 1 when normalSpeed is 0.5 and falls to 0 at 0 and at 1. For example, a
         * normalized speed of 0.25 gives normalSpeed 0.125 and wave 0.25.
         */
        val wave = ( 1 - Math.abs(0.5f - normalSpeed) * 2)
        /**
         * Continuing the example, ocean1 = 0.875 × 0.4 × 0.2 × 1 = 0.07. The last factor is
         * 10·normalSpeed clamped to between 0.5 and 1, so at normalSpeed 0 it halves ocean1 to
         * 0.05.
         */
        ocean1.setVolume(((1 - normalSpeed) * ((1 - wave * 0.8f) * 0.5f) * 0.2f * ( ( Math.max(Math.min(Math.max(10 * normalSpeed, 0f), 1F), 0.5f)))))
        ocean2.setVolume((wave * 0.5f * 0.8f * 0.3f))
        /**
         * In the example, ocean2 is 0.03 and ocean3 is 0.8 × 0.5 × 0.125 = 0.05. ocean2 is loudest
         * at mid speed, and ocean3 grows with speed.
         */
        ocean3.setVolume(((1 - wave * 0.8f) * 0.5f * normalSpeed))
    }

    override fun onDispose() {
        ocean1.dispose()
        ocean2.dispose()
        ocean3.dispose()

        // Removing the listener stops later landscape changes from reaching the disposed loops.
        landscapeContext.onChange.remove(this::onLandscapeContextChange)
    }

    override fun onEnabledChanged(value: Boolean) {
        ocean1.setPaused(!value)
        ocean2.setPaused(!value)
        ocean3.setPaused(!value)

        syncPlayback()

        if (!value) return
        if (isMuted()) return

        applyVolume()
    }

    override fun onMutedChanged(value: Boolean) {
        if (!value && isEnabled()) {
            // The volume is set before the loops are restarted and unpaused, so they resume at the
            // current mix.
            applyVolume()
        }

        ocean1.onStart()
        ocean2.onStart()
        ocean3.onStart()

        ocean1.setPaused(!isEnabled())
        ocean2.setPaused(!isEnabled())
        ocean3.setPaused(!isEnabled())

        syncPlayback()
    }

    /** Loops the three sea sounds (they load looping) or plays them once. */
    fun setLoop(value: Boolean) {
        val loop = if (value) -1 else 0
        ocean1.loop = loop
        ocean2.loop = loop
        ocean3.loop = loop
    }

    fun onLandscapeContextChange(e: DeltaEvent) {
        applyVolume()
    }
}
