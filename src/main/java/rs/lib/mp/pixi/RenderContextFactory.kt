/*
 * Builds each stage's render context, always a bitmap-backed one around the renderer.
 */
package rs.lib.mp.pixi

import bitmap.BitmapRenderContext
import render.RenderContext

object RenderContextFactory {
    fun createRenderContext(renderer: Stage2): RenderContext {
        return BitmapRenderContext(renderer)
    }
}
