/*
 * Plain mutable record of one landscape's list index, its enabled, visible, selected and changed
 * flags, its info and its uri; it holds no logic.
 */
package app.landscape2

import android.net.Uri
import yo.lib.mp.model.landscape.LandscapeInfo

class LandscapeState {
    @JvmField var landscapeIndex : Int = 0
    @JvmField var enabled : Boolean = false
    @JvmField var visible : Boolean = false
    @JvmField var selected : Boolean = false
    @JvmField var landscapeInfo : LandscapeInfo? = null
    @JvmField var uri : Uri? = null
    @JvmField var changed : Boolean = false

    companion object
}
