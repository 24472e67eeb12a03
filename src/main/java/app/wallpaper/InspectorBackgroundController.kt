/*
 * Builds a non-interactive, aspect-keeping background sprite from the model's session and
 * remembers the latest one built. getBackground returns null until createBackground has been
 * called.
 */
package app.wallpaper

import app.task2.MomentSession as InspectorModel
import app.weather.details.BackgroundSprite

class InspectorBackgroundController(private val model: InspectorModel) {

    private var background: BackgroundSprite? = null

    fun createBackground(): BackgroundSprite {
        return BackgroundSprite(model.session).also {
            it.name = "background"
            it.keepAspect = true
            it.isInteractive = false
            it.isLayoutEnabled = false
            background = it
        }
    }

    fun getBackground(): BackgroundSprite? {
        return background
    }
}
