/*
 * Shows the current location name, or an empty string, in a text field. onAttach builds the field
 * at 18 scaled units and lays it out. onDelta lays it out again on full or location deltas. Layout
 * does nothing until attached, because txt is only created in onAttach.
 */
package terminal

import text.LabelFactory
import text.TextField
import app.landscape4.BaseScreen
import app.thunder.ContextDelta

class TerminalLabel : BaseScreen() {
    private lateinit var txt: TextField

    private fun updateLayout() {
        if (!attached) return

        val ls = context.model.location.currentInfo?.getName() ?: ""
        val ppm = getScaleFactor()
        txt.text = ls

        // x is 403·ppm minus half the scaled text width, and y is 70·ppm minus the full scaled
        // height. For example, ppm 2 with a scaled width of 100 gives x = 806 − 50 = 756.
        val w = 403f * ppm
        val h = 70f * ppm
        val x = w - txt.width * txt.scaleX / 2f
        val y = h - txt.height * txt.scaleY
        txt.x = x
        txt.y = y

        finishLayout()
    }

    private fun finishLayout() {
    }

    override fun onDispose() {
    }

    override fun onDelta(delta: ContextDelta) {
        if (delta.all || delta.moment?.locationDelta != null) {
            updateLayout()
            return
        }
        if (delta.forced) finishLayout()
    }

    override fun onAttach() {
        val style = checkNotNull(context.mediumFontStyle)
        txt = LabelFactory.create(style)
        txt.name = "label_mc"
        val baseTextSize = style.size
        val textSize = 18f * getScaleFactor()
        // For example, a scale factor of 2 and a style size of 24 give 36 / 24 = 1.5.
        val scale = textSize / baseTextSize
        txt.setAlign(2)
        txt.scaleX = scale
        txt.scaleY = scale
        getContainer().addChild(txt)
        updateLayout()
    }
}
