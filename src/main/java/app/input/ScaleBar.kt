/*
 * A clipped UI box that redraws a target display object through a vertically flipped, half-height
 * layer, with a coloured rectangle drawn over it. setTarget chooses what is drawn, setOffset
 * scrolls the drawn copy, and onValidate sizes the rectangle to the box.
 */
package app.input

import app.render2.GlRenderer
import app.track.UiBox
import rs.lib.mp.pixi.ColorRectangle
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.GlDisplayObject
import rs.lib.mp.pixi.Stage

class ScaleBar : UiBox() {

    private var offset = 0f
    private var target: DisplayObject? = null

    private val renderLayer = RenderLayer()
    private val gradientBar = ColorRectangle()

    init {
        setClipEnabled(true)
        // The negative scaleY mirrors the redrawn target vertically and halves its height.
        renderLayer.scaleY = -0.5f
        addChild(renderLayer)

        addChild(gradientBar)
        gradientBar.setColorTransform(null)
        gradientBar.setVertexRgba(0, 0, 0.4f)
        gradientBar.setVertexRgba(1, 0, 0.4f)
        gradientBar.setVertexRgba(2, 0, 1f)
        gradientBar.setVertexRgba(3, 0, 1f)
    }

    fun setOffset(value: Float) {
        if (offset == value) return
        offset = value
        // The offset is multiplied by the layer's scale, so with scaleY -0.5 an offset of 100 puts
        // the layer at y = 50.
        renderLayer.y = -offset * renderLayer.scaleY
    }

    fun setTarget(value: DisplayObject?) {
        target = value
    }

    override fun onValidate() {
        gradientBar.width = width
        gradientBar.height = height
    }

    private inner class RenderLayer : GlDisplayObject() {
        override fun doInit() {
        }

        override fun doRender(transform: FloatArray) {
            val stage = this.stage as Stage
            val renderer = stage.renderer as GlRenderer
            // The renderer's colorTransform and bounds are set only for this draw and reset to
            // null afterwards, so later draws are not affected by them.
            renderer.colorTransform = worldTransform
            renderer.bounds = worldClipRect
            target?.let {
                renderer.drawObject(it)
            }

            renderer.colorTransform = null
            renderer.bounds = null
        }
    }
}
