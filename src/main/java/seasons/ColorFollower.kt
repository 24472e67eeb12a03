/*
 * A color rectangle that follows the landscape context. It listens to context changes only while
 * on stage, and each change recolors it: the palette color in hot weather, otherwise the landscape
 * light color at full alpha.
 */
package seasons

import app.landscape4.LandscapeView
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.lib.mp.pixi.ColorRectangle

class ColorFollower(private val landscape: LandscapeView) : ColorRectangle() {

    private val colorListener = object : ChangeListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            updateColor()
        }
    }

    private fun updateColor() {
        val ctx = landscape.landscapeContext()
        val value = if (ctx.weather.isHot) {
            ctx.palette.color
        } else {
            landscape.lightColor().withAlpha(255)
        }
        this.color = value
    }

    override fun doStageAdded() {
        landscape.landscapeContext().onChange.addListener(colorListener)
        // Colors immediately, since no change event may arrive right after the rectangle is added.
        updateColor()
    }

    override fun doStageRemoved() {
        landscape.landscapeContext().onChange.removeListener(colorListener)
    }
}
