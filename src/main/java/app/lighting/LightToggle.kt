/*
 * Shows either a lit or an unlit light sprite, plus a glow, inside a display container according
 * to the landscape's light state, and tints whatever is shown with the landscape context's "light"
 * color transform at the given intensity. bind looks up the three children by name and subscribes
 * to landscapeContext.onChange; unbind unsubscribes. bind must run before any change event fires,
 * because the listener reads the lateinit children. bind does not run the listener itself, so
 * visibility stays as the container had it until the first event arrives.
 */
package app.lighting

import app.thunder.LandscapeContext
import rs.core.event.ChangeListener
import rs.core.event.Event
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class LightToggle(private val landscapeContext: LandscapeContext, private val intensity: Float) {
    lateinit var container: DisplayObjectContainer
    private lateinit var on: DisplayObject
    private lateinit var off: DisplayObject
    private lateinit var glow: DisplayObject
    /**
     * On every change event the light state is read again. When lit, one color array is requested
     * from the lit sprite and shared by it and the glow. When unlit, only the unlit sprite is
     * tinted.
     */
    private val switchListener = object : ChangeListener<Event> {
        override fun onEvent(value: Event) {
            val isOn: Boolean = landscapeContext.light.isOn()
            on.isVisible = isOn
            glow.isVisible = isOn
            off.isVisible = !isOn
            if (isOn) {
                val ct: FloatArray = on.requestColorTransform()
                landscapeContext.updateColorTransform(ct, intensity, "light")
                on.setColorTransform(ct)
                on.applyColorTransform()
                glow.setColorTransform(ct)
                glow.applyColorTransform()
            } else {
                val ct2: FloatArray = off.requestColorTransform()
                landscapeContext.updateColorTransform(ct2, intensity, "light")
                off.setColorTransform(ct2)
                off.applyColorTransform()
            }
        }
    }

    fun bind(container: DisplayObjectContainer) {
        this.container = container
        this.on = container.getChildByName("light_on")
        this.off = container.getChildByName("light_off")
        this.glow = container.getChildByName("glow")
        this.landscapeContext.onChange.add(this.switchListener)
    }

    fun unbind() {
        this.landscapeContext.onChange.remove(this.switchListener)
    }
}
