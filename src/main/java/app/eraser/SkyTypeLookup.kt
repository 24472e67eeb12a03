/*
 * Resolves an id string to the EraserTool whose code matches, scanning values in order; unmatched
 * ids throw.
 */
package app.eraser

abstract class SkyTypeLookup {

    companion object {
        @JvmStatic
        fun fromId(id:String):EraserTool {
            EraserTool.values().forEach {if (it.code == id) return it}
            throw IllegalStateException("Required value was null.")
        }
    }

}
