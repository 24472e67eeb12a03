package fb

import app.fb.FbObjectLoadTask
import resource.ResourceLocator

/** Creates the task that loads a FlatBuffers file of the given builder id. */
object FbLoader {
    fun load(locator: ResourceLocator, builderId: String): FbArmature2 = FbObjectLoadTask(locator, builderId)
}
