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

    /** Values a loader keeps on the task for whoever reads its content (e.g. a file's extra scale). */
    private val props = app.data.Bundle2()

    fun getProps(): app.data.Bundle2 = props

    fun setFloat(key: String, value: Float) = props.put(key, value)
}
