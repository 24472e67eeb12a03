/*
 * A scene object that owns a LightBulbsLayer over its container while it is attached. Scale and
 * style set before attaching, along with the timing overrides, are stored and copied into the
 * layer in onAttach. After that, scale and style go straight to the layer. Distance changes and
 * light-related context deltas recompute the colour transform and pass the light's on state as the
 * layer's enabled flag.
 */
package app.ui.lightbulbs

import app.color.ColorVectors
import app.landscape4.BaseScreen
import app.thunder.ContextDelta
import app.thunder.LandscapeContext

class LightBulbsObject(name: String) : BaseScreen(name) {
    private var layer: LightBulbsLayer? = null
    private var colorTransform: FloatArray = ColorVectors.createVector()
    /**
     * A value of -1 here, and NaN in the next two fields, mean the layer keeps its own default.
     */
    var periodOverride: Int = -1
    var minAlphaOverride: Float = Float.NaN
    var speedOverride: Float = Float.NaN
    private var brightness: Float = 1f
    private var scale = 1f

    init {
        // The layer is still null here, so the update of the colour transform returns early.
        setDistance(1000f)
    }

    private fun updateColorTransform() {
        val currentLayer = layer ?: return
        // The transform is computed for the current distance under the "light" key.
        context.computeColorTransform(colorTransform, getDistance(), "light")
        val i = context.light.isOn()
        currentLayer.applyColorTransform(colorTransform, i)
    }

    override fun onDetached() {
        layer?.let {
            it.release()
        }
        // Once the layer is dropped, later deltas and distance changes do nothing until the next
        // attach.
        layer = null
    }

    override fun setDistance(f: Float) {
        super.setDistance(f)
        updateColorTransform()
    }

    override fun onDelta(delta: ContextDelta) {
        // Only deltas that touch everything or the light matter here.
        if (!delta.all && !delta.light) return
        updateColorTransform()
    }

    override fun onActiveChanged(z: Boolean) {
        layer?.setActive(z)
    }

    override fun getDistance(): Float {
        return super.getDistance()
    }

    fun setScale(value: Float) {
        val currentLayer = layer
        if (currentLayer != null) {
            currentLayer.scale = value
            // With a layer present, only the layer's scale changes and the stored value stays as
            // it was.
            return
        }
        scale = value
    }

    private var style: Int = 1

    fun setBulbStyle(i: Int) {
        // Without a layer, the style is stored for onAttach; with a layer, only the layer gets it.
        layer?.setStyle(i) ?: run { style = i; return }
    }

    /** The style under the property name the houses set it by. */
    var bulbStyle: Int
        get() = style
        /**
         * The stored style is updated before forwarding, so the getter always returns the last
         * value set.
         */
        @JvmName("assignBulbStyle") set(value) {
            style = value
            setBulbStyle(value)
        }

    /** The garland's depth. */
    var z: Float
        get() = getDistance()
        set(value) = setDistance(value)

    /** How many bulbs and how wide a house's garland is; the layer lights the bulb clips it finds, so both are kept only. */
    var bulbCount = -1
    var width = Float.NaN

    override fun onAttach() {
        // Without a display object no layer is created, so the object stays inert.
        if (displayObject == null) return

        val ticker = context.renderer.frameTimer

        val bulbsLayer = LightBulbsLayer(getContainer(), ticker)
        // setModel runs a visibility check at once, before the style and scale below are applied.
        bulbsLayer.setModel(context.buildFlags)
        bulbsLayer.setActive(isPlaying())
        bulbsLayer.setBrightness(brightness)
        bulbsLayer.scale = scale
        bulbsLayer.setStyle(style)
        if (periodOverride != -1) {
            bulbsLayer.period = periodOverride.toFloat()
        }
        if (!minAlphaOverride.isNaN()) {
            bulbsLayer.minAlpha = minAlphaOverride
        }
        if (!speedOverride.isNaN()) {
            bulbsLayer.speed = speedOverride
        }
        layer = bulbsLayer

        // This first real colour push sets the enabled flag, which can make the bulbs visible.
        updateColorTransform()
    }
}
