package yo.lib.mp.model

import platform.Actor
import rs.core.task.LoadTask
import rs.core.task.TaskResult

/**
 * Sets the remote config's defaults from [xmlLocator] through its service; once they are set, the
 * remote config counts as loaded and its getters may be read.
 */
class RemoteConfigLoadTask(private val xmlLocator: Actor) : LoadTask() {
    override fun doInit() {
        add(YoModel.remoteConfig.service.createDefaultsTask(xmlLocator))
    }

    override fun doFinish(event: TaskResult) {
        YoModel.remoteConfig.isLoaded = true
    }
}
