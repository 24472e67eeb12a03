package model

import rs.core.task.Task2
import yo.lib.mp.model.YoModel

/** The app's model as the sky eraser's preview asks for it: its landscape loader. */
class AppModel private constructor() {
    private val landscapeLoader = LandscapeLoader()

    fun getLandscapeLoader(): LandscapeLoader = landscapeLoader

    class LandscapeLoader {
        /** A task that finishes once the app's landscapes are loaded (at once when they are). */
        fun createPreloadTask(): Task2 = PreloadTask()
    }

    private class PreloadTask : Task2() {
        override fun doStart() {
            val load = YoModel.landscapeManager.loadTask
            if (load == null || load.isFinished) {
                done()
                return
            }
            load.onFinishSignal.once { threadController.post { if (!isFinished) done() } }
        }
    }

    companion object {
        private val instance = AppModel()

        @JvmStatic
        fun getInstance(): AppModel = instance
    }
}
