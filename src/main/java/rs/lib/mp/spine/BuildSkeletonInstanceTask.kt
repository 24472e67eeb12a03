/*
 * Loads one Spine skeleton through the native bridge as a ReloadTask: doRun sends the manager's
 * renderer hash and pointer with the atlas and skeleton paths and bytes, and keeps the handle that
 * comes back.
 */
package rs.lib.mp.spine

import app.util.Clock
import rs.core.task.ReloadTask
import spine.bridge.SpineNativeProvider

class BuildSkeletonInstanceTask(
    val spineManager: RsSpineManager,
    val atlasPath: String,
    val skelPaths: Array<String>,
    val atlasData: ByteArray,
    val skeletonsData: Array<ByteArray>,
) : ReloadTask(Clock.threadController()) {
    var skeletonHandle = -1

    val cptr = longArrayOf(0L, 0L, 0L)

    override fun doRun() {
        skeletonHandle = SpineNativeProvider.getNative().spine.loadSkeleton(
            spineManager.renderer.hashCode(),
            spineManager.pointer, atlasPath, skelPaths,
            atlasData, skeletonsData,
            cptr
        )
    }
}
