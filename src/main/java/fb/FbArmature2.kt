package fb

import rs.core.task.Task2
import rs.lib.mp.fb.MpFbObject

/** A task that loads a FlatBuffers file; content is its root table once the task is done. */
abstract class FbArmature2 : Task2() {
    var content: Any? = null
        private set

    protected fun applyResult(fbObject: MpFbObject?) {
        content = fbObject?.value
    }

    fun displayObject(): Any? = content
}
