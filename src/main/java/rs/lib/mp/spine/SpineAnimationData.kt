/*
 * Thin wrapper over a native animation-data pointer: every call passes cptr straight to the
 * bridge, and cptr stays 0, which isNull reports, until an owner such as SpineObject.setSkeleton
 * assigns it.
 */
package rs.lib.mp.spine

import spine.bridge.SpineNativeProvider

class SpineAnimationData(val rendererHash: Int) {

    var cptr = 0L

    fun addEvent(animName: String, index: Int, eventName: String) {
        SpineNativeProvider.getNative().spine.animDataAddEvent(cptr, animName, index, eventName)
    }

    fun isNull(): Boolean {
        return cptr == 0L
    }

    fun setDefaultMix(mix: Float) {
        SpineNativeProvider.getNative().spine.animDataSetDefaultMix(cptr, mix)
    }

    fun setMix(fromName: String, toName: String, mix: Float) {
        SpineNativeProvider.getNative().spine.animDataSetMix(cptr, fromName, toName, mix)
    }
}
