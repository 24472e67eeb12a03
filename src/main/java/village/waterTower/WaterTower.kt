/*
 * Screen for a water tower that adds a light-bulb garland when it is built and, on attach, places
 * a label with the current location's name on the tower. layoutLabel splits the name into at most
 * two lines, picks a font size from the widest line and centres the label. applyColors then tints
 * the body, the label and the optional snow for the current light. onDelta reruns the full layout
 * for an all-change and only the tinting for a light change. onAttach must run before either,
 * because body and txt are lateinit.
 */
package village.waterTower

import text.LabelFactory as TextFactory
import text.TextField
import app.color.ColorVectors
import app.landscape4.BaseScreen
import app.thunder.ContextDelta
import app.thunder.LandscapeContext
import app.ui.lightbulbs.LightBulbsObject
import rs.lib.mp.pixi.DisplayObject

class WaterTower : BaseScreen("waterTower") {
    private lateinit var txt: TextField
    private lateinit var body: DisplayObject
    private var snow: DisplayObject? = null
    /**
     * A single scratch vector is refilled before each use, so every updateColorTransform must come
     * right before the set call that consumes it.
     */
    private val colorTransform = ColorVectors.createVector()

    companion object {
    }

    init {
        val garland = LightBulbsObject("garland")
        garland.setDistance(1200f)
        garland.setBulbStyle(4)
        garland.speedOverride = 0.5f
        addChild(garland)
    }

    private fun layoutLabel() {
        // With no location info the name is empty, and it is laid out as one empty token.
        var labelText = context.model.location.currentInfo?.getName() ?: ""
        txt.setText(labelText)
        val baseWidth = txt.getFontStyle().size
        val pixelsPerMeter = getScaleFactor()
        // f scales the font so its size becomes 12 pixel-per-meter units; for example, a font size
        // of 24 with a factor of 2 gives f = 1.
        val f = 12 * pixelsPerMeter / baseWidth
        txt.setText(labelText)
        txt.scaleX = f
        txt.scaleY = f
        val totalWidth = (txt.width * f).toInt()
        var delimiter = " "
        var tokens = ArrayList<String>()
        // Split rule: at the first space, the space is dropped between the two lines. Otherwise,
        // at the first hyphen, the hyphen stays at the end of line one, so "Twin-Oaks" becomes
        // "Twin-" and "Oaks". Otherwise, a name wider than 62 units is cut in the middle.
        var i = labelText.indexOf(delimiter)
        var maxWidth = 0
        if (i != -1) {
            val w1 = labelText.substring(0, i)
            tokens.add(w1)
            val w2 = labelText.substring(i + 1)
            tokens.add(w2)
        } else {
            delimiter = "-"
            i = labelText.indexOf(delimiter)
            if (i != -1) {
                val w1 = labelText.substring(0, i + 1)
                tokens.add(w1)
                val w2 = labelText.substring(i + 1)
                tokens.add(w2)
            } else {
                if (totalWidth > 62 * pixelsPerMeter) {
                    // For a name of length 7, i = 3, so the halves are 3 and 4 characters.
                    i = (labelText.length / 2f).toInt()
                    val pt1 = labelText.substring(0, i)
                    tokens.add(pt1)
                    val pt2 = labelText.substring(i)
                    tokens.add(pt2)
                } else {
                    tokens.add(labelText)
                }
            }
        }
        // Rebuilds the text with newlines between tokens, measuring each token alone so that
        // maxWidth holds the widest line.
        labelText = ""
        val l = tokens.size
        for (j in 0..l - 1) {
            if (j != 0) {
                labelText += "\n"
            }

            val token = tokens[j]
            txt.setText(token)
            val w = (txt.width * f).toInt()
            if (w > maxWidth) {
                maxWidth = w
            }
            labelText += token
        }
        // Font size drops as the widest line grows: 14 up to 36 units, 12 over 36, 10 over 50 and
        // 8 over 60.
        var fontSize = if (maxWidth > 36 * pixelsPerMeter) 12 else 14
        if (maxWidth > 50 * pixelsPerMeter) {
            fontSize = 10
        }
        if (maxWidth > 60 * pixelsPerMeter) {
            fontSize = 8
        } else {
            if (maxWidth > 120 * pixelsPerMeter) {
                fontSize = 4
            }
        }
        // Scale is relative to a size-14 baseline; for example, fontSize 10 gives f * 10 / 14.
        val scale = f * fontSize / 14f
        txt.scaleX = scale
        txt.scaleY = scale
        val x = 40 * pixelsPerMeter
        val y = 43 * pixelsPerMeter
        txt.setText(labelText)
        // Centres the final multi-line label on the point (40, 43) in pixel-per-meter units.
        txt.x = x - txt.width * scale / 2
        txt.y = y - txt.height * scale / 2
        applyColors()
    }

    private fun applyColors() {
        // The body gets the tint for distance 1200. The tint is filled again before the label uses
        // it, starting from back colour 0, multiplied by the tint and drawn at alpha 0.4.
        context.updateColorTransform(colorTransform, 1200f)
        body.setColorTransform(colorTransform)
        context.updateColorTransform(colorTransform, 1200f)
        val c2 = txt.requestColorTransform()
        ColorVectors.setBackColor(c2, 0)
        ColorVectors.multiply(c2, colorTransform)
        txt.applyColorTransform()
        txt.alpha = 0.4f
        // Snow is optional; when the container has it, it gets the "snow" variant of the tint.
        if (snow != null) {
            context.updateColorTransform(colorTransform, 1200f, "snow")
            snow!!.setColorTransform(colorTransform)
        }
    }

    override fun onAttach() {
        // Children are looked up by name at attach time: "body" must exist, while "snow" may be
        // absent.
        body = getContainer().getChildByName("body")
        snow = getContainer().getChildByNameOrNull("snow")
        txt = TextFactory.createLabel(checkNotNull(context.mediumFontStyle))
        txt.name = "label"
        txt.multColor = 0x0
        txt.setAlign(2)
        getContainer().addChild(txt)
        layoutLabel()
    }

    override fun onDetached() {
        // Only the label is removed; attach creates a new one each time, so reattaching does not
        // stack labels.
        getContainer().removeChild(txt)
    }

    override fun onDelta(delta: ContextDelta) {
        if (delta.all) {
            layoutLabel()
        } else {
            if (delta.light) {
                applyColors()
            }
        }
    }
}
