/*
 * Shows an optional icon followed by a text field in a HorizontalLayout row. setIcon keeps the
 * icon at child index 0 and resizes it to iconSize whenever either one changes. Text changes and
 * icon changes schedule a relayout.
 */
package rs.lib.mp.ui

import app.geometry3.HorizontalLayout
import rs.lib.mp.pixi.TextureSprite
import text.TextField

/**
 * Icon with label.
 */
class IconLabel : LayoutContainer {
    private var icon: TextureSprite? = null
    private val textField: TextField

    constructor(txt: TextField) : this(null, txt)

    constructor(icon: TextureSprite?, txt: TextField) : super(HorizontalLayout()) {
        (getLayout() as HorizontalLayout).setAlign(2)
        this.setIcon(icon)
        if (icon != null) {
            addChild(icon)
        }
        addChild(txt)
        this.textField = txt
    }

    fun getTextField(): TextField {
        return textField
    }

    fun setGap(value: Float) {
        (getLayout() as HorizontalLayout).setGap(value)
    }

    /** The smallest touch area, both ways: the hit area grows to it. */
    var minTouchSize: Float
        get() = hitWidth
        set(value) {
            hitWidth = value
            hitHeight = value
        }

    /**
     * NaN means no scaling is applied.
     */
    private var iconSize = Float.NaN

    /** Shows the icon scaled to this height (NaN: its own size). */
    fun setIconSize(value: Float) {
        iconSize = value
        fitIcon()
    }

    private fun fitIcon() {
        val icon = icon ?: return
        if (iconSize.isNaN()) return
        // Resetting to 1 first means the height read next is unscaled, so repeated calls do not
        // compound. E.g. height 64 and iconSize 32 give scale 0.5.
        icon.scale = 1f
        icon.scale = iconSize / icon.height
        scheduleUpdate()
    }


    fun setIcon(value: TextureSprite?) {
        // Passing the same instance does nothing, including no colour update.
        if (this.icon == value) {
            return
        }

        val old = this.icon
        if (old != null) {
            removeChild(old)
        }

        this.icon = value
        if (this.icon != null) {
            addChildAt(icon!!, 0)
            fitIcon()
        }

        // The colour transform is marked invalid and recomputed immediately after the icon swap.
        isColorTransformInvalid = true
        updateColorTransform()
        scheduleUpdate()
    }

    fun setText(value: String?) {
        if (textField.getText() == value) {
            return
        }
        textField.setText(value ?: "")
        scheduleUpdate()
    }
}
