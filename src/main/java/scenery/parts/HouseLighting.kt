/*
 * Tints a house graphic for day or night, following the house model's state. A listener added on
 * attach, and removed on detach, reapplies colors whenever that state changes, and scene updates
 * do the same. At night the lit colors replace the base ones; when a snow layer exists, it is
 * tinted on its own and the body beneath it takes the main colors.
 */
package scenery.parts

import app.landscape4.BaseScreen
import app.thunder.ContextDelta
import rs.core.event.ChangeListener
import rs.lib.mp.pixi.DisplayObjectContainer
import scene.firstline.ItemSource

class HouseLighting(dirName: String, private val house: ItemSource) : BaseScreen(dirName) {
    /**
     * Added in onAttach and removed in onDetached, so the house model reaches this part only while
     * it is attached.
     */
    private val listener = ChangeListener<Any?> { onHouseEvent(this) }

    override fun onInit() {
        setPseudoZ(225f)
    }

    override fun onAttach() {
        house.getModel().state.changed.addListener(listener)
        refreshLights()
    }

    override fun onDetached() {
        house.getModel().state.changed.removeListener(listener)
    }

    override fun onDelta(delta: ContextDelta) {
        if (delta.fullUpdate) {
            refreshLights()
        } else if (delta.timeUpdate) {
            applyHouseColors()
        }
    }

    private fun refreshLights() {
        applyHouseColors()
    }

    private fun applyHouseColors() {
        val isNight = house.getModel().state.isNight
        val baseColors = stage.baseColors()
        val lightColors = stage.lightColors()
        var target = dob ?: error("Required value was null.")

        context.applyTint(baseColors, 225f)
        context.applyTint(lightColors, 225f, "light")

        if (target is DisplayObjectContainer) {
            val snow = rootContainer.getChildByNameOrNull("snow")
            if (snow != null) {
                if (isNight) {
                    snow.colorTransform = lightColors
                } else {
                    val snowColors = stage.snowColors()
                    context.applyTint(snowColors, 225f, "snow")
                    snow.colorTransform = snowColors
                }
                // With a snow layer present, the whole container is not recolored; only its body
                // child takes the day or night colors.
                target = rootContainer.getChildByName("body")
            }
        }

        if (isNight) {
            target.colorTransform = lightColors
        } else {
            target.colorTransform = baseColors
        }
    }

    companion object {
        private fun onHouseEvent(it: HouseLighting) {
            it.refreshLights()
        }
    }
}
