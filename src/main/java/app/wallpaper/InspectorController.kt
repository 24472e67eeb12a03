/*
 * Lazily builds a compact, non-interactive MomentInspector from the model's session; background
 * stays null until createBackground runs.
 */
package app.wallpaper

import app.task2.MomentSession as InspectorModel
import app.weather.cards.MomentInspector

class InspectorController(private val model: InspectorModel) {
    var background: MomentInspector? = null
        private set

    fun createBackground() = MomentInspector(model.session).also {
        it.name = "background"
        it.compact = true
        it.isInteractive = false
        background = it
    }
}
