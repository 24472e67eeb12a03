package rs.lib.mp.pixi

import text.TextField

/** Fits a text into a field of a given width. */
object TextFitter {
    /**
     * How a text too long for the width is shortened is shown nowhere, so the field wraps it at
     * [maxWidth] as it does any text (its line limit keeps the rest out).
     */
    fun fit(field: TextField, text: String?, maxWidth: Float) {
        field.maxWidth = maxWidth
        field.text = text ?: ""
    }
}
