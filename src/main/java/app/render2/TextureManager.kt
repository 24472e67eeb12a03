/*
 * Texture manager whose reset hook posts a bitmap state dump to the main thread on the first call
 * and every 200th call after it. It runs only when both debug flags are on, and the count is
 * shared by all instances.
 */
package app.render2

import app.bitmap2.BitmapManager
import app.util.AdsState
import app.util.Clock
import rs.core.log
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.Stage2 as PixiRenderer

class TextureManager(renderer: PixiRenderer) : MpTextureManager(renderer) {
    override fun reset() {
        if (!AdsState.debugEnabled || !BitmapManager.debugEnabled) return
        if (frameCounter % 200 == 0) {
            Clock.mainThread().post(Companion::logBitmapStats)
        }
        frameCounter++
    }

    companion object {
        private var frameCounter = 0
        private fun logBitmapStats() {
            log("\n    BitmapManager...\n    ${BitmapManager.dumpState()}\n    ".trimIndent())
        }
    }
}
