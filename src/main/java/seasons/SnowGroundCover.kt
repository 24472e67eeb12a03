/*
 * Colors a ground strip as a gradient between two depths. One pair of vertices gets the context
 * color at endOffset, and the other pair gets it at startOffset. The color is under the name
 * "snow" when the winter flag is set during the winter season, and "ground" otherwise. Tiles
 * update on attach, when a display object exists, and on full or light deltas.
 */
package seasons

import app.thunder.ContextDelta
import app.landscape4.BaseScreen
import rs.core.severe
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureSprite

class SnowGroundCover(name: String?, private var startOffset: Float, private var endOffset: Float) : BaseScreen(name) {
    @JvmField
    var winter: Boolean = false
    private var variant = 1

    init {
        setPseudoZ(endOffset)
    }

    private fun updateTiles() {
        // The image is the display object itself if it is a TextureSprite, otherwise its child
        // named "content". If neither is found, the problem is logged and nothing is colored.
        val image = if (displayObject !is TextureSprite) {
            (displayObject as DisplayObjectContainer).getChildByNameOrNull("content") as TextureSprite?
        } else {
            if (displayObject !is TextureSprite) {
                severe("unexpected dob type")
            }
            displayObject as TextureSprite
        }
        if (image == null) {
            severe("dob is not Image, dob=$displayObject")
            displayObject?.let { severe("dob name=${it.name}") }
            return
        }

        val season = context.season.id
        // Example: winter true but season "autumn" gives "ground".
        val name = if (winter && season == "winter") "snow" else "ground"
        val colorTransform = Stage.getInstance().requestColorTransform()
        context.applyColor(colorTransform, endOffset, name)
        if (variant == 1) {
            image.setVertexColor(0, colorTransform)
            image.setVertexColor(1, colorTransform)
        } else {
            image.setVertexColor(0, colorTransform)
            image.setVertexColor(3, colorTransform)
        }
        // The single transform is reused, so the first vertex pair must be set before this call
        // overwrites it with the startOffset color.
        context.applyColor(colorTransform, startOffset, name)
        if (variant == 1) {
            image.setVertexColor(2, colorTransform)
            image.setVertexColor(3, colorTransform)
        } else {
            image.setVertexColor(1, colorTransform)
            image.setVertexColor(2, colorTransform)
        }
    }

    override fun onDelta(delta: ContextDelta) {
        if (delta.all || delta.light) {
            updateTiles()
        }
    }

    override fun onDetached() {
    }

    override fun onAttach() {
        if (displayObject == null) return
        updateTiles()
    }
}
