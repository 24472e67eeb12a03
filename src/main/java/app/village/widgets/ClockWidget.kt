/*
 * Shows the landscape context's time as text in the display root sprite. Attaching draws it once,
 * and context changes redraw it only on a full update or a body change; other deltas leave it
 * alone, and play is ignored.
 */
package app.village.widgets

import app.landscape4.BaseScreen
import app.thunder.ContextDelta
import rs.lib.mp.pixi.TextureSprite

class ClockWidget(name: String) : BaseScreen(name) {
    override fun doPlay(v: Boolean) {
    }

    override fun doAttach() {
        this.refreshClock()
    }
    override fun doLandscapeContextChange(update: ContextDelta) {
        if (update.fullUpdate) {
            this.refreshClock()
            return
        }
        if (update.bodyChanged) {
            this.updateClockText()
        }
    }

    private fun refreshClock() {
        this.updateClockText()
    }

    private fun updateClockText() {
        val text = TimeFormat.format(this.getLandscapeContext())
        this.fillText(this.displayRoot as TextureSprite, 500f, text)
    }

    companion object
}
