/*
 * Owns one native Spine manager, created from the renderer's name when the object is built, and
 * the repo of skeleton loads. dispose marks the flag, disposes the repo, checks native consistency
 * and then destroys the pointer.
 */
package rs.lib.mp.spine

import app.util.Clock
import rs.lib.mp.pixi.Stage2
import spine.bridge.SpineNativeProvider

class RsSpineManager(val renderer: Stage2) {

    var isDisposed = false
    val pointer = SpineNativeProvider.getNative().spine.createSpineManager(renderer.name)
    val spineObjectRepo = SpineObjectRepo()

    fun dispose() {
        isDisposed = true
        spineObjectRepo.dispose()
        if (!SpineNativeProvider.getNative().checkConsistency(pointer)) {
            // The failure is thrown later, the manager is still destroyed right away
            Clock.threadController().postDelayed({
                throw IllegalStateException("DEFERRED 500 ms. SpineManager consistency failed")
            }, 500L)
        }
        SpineNativeProvider.getNative().spine.destroySpineManager(pointer)
    }

}
