package app.track

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class ChildInserter(
    private val container: DisplayObjectContainer,
    private val before: DisplayObject? = null
) {
    /**
     * Inserts at the index of the before child; with no before child the index is -1, which this
     * method treats as append.
     */
    fun insert(dob: DisplayObject) {
        val index = if (before != null) {
            container.children.indexOf(before)
        } else {
            -1
        }
        // -1 is the marker for appending at the end
        if (index == -1) {
            container.addChild(dob)
        } else {
            container.addChildAt(dob, index)
        }
    }
}
