/*
 * Button that can show a key icon in its bottom-right corner. The icon is loaded once from the
 * stage root's bitmaps on the first stage add, and it is restyled to match the skin's color
 * transform and alpha.
 */
package app.indicators

import app.ui.control.RsButton
import rs.lib.mp.pixi.TextureSprite

class KeyHintView : RsButton() {
    private lateinit var keyIcon: TextureSprite

    override fun applyStyles() {
        super.applyStyles()
        if (isOnStage() && ::keyIcon.isInitialized) {
            keyIcon.setColorTransform(checkNotNull(getSkinContainer()).getColorTransform())
            keyIcon.alpha = checkNotNull(getContentSkin()).alpha
        }
    }

    var keyVisible: Boolean = false
        set(value) {
            // Unchanged values return early, so no redraw is scheduled.
            if (field == value) return
            field = value
            scheduleUpdate()
        }

    override fun doStageAdded() {
        if (!::keyIcon.isInitialized) {
            keyIcon = requireStage().requireRoot.getBitmapOrThrow("key")
            addChild(keyIcon)
        }
        super.doStageAdded()
    }

    override fun onRedraw() {
        super.onRedraw()
        if (!isOnStage()) return
        keyIcon.isVisible = keyVisible
        val m = requireStage().buffers.density
        // Insets the icon from the right and bottom edges by twice the display density.
        keyIcon.x = (width - m * 2f) - keyIcon.width
        keyIcon.y = (height - m * 2f) - keyIcon.height
    }
}
