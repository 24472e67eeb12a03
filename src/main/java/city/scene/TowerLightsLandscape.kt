/*
 * Tints a tower graphic by the landscape context, shows its lights_mc child only when the light is
 * dark, and makes the tower tappable. A tap asks the airport landscape's runaway part to enable
 * either the TV tower or the tower, chosen by this screen's name.
 */
package city.scene

import app.landscape4.BaseScreen
import app.thunder.ContextDelta
import app.track.TapListener
import pole.view.AirportLandscape
import rs.lib.mp.pixi.PointerEvent

class TowerLightsLandscape(path: String) : BaseScreen(path) {
    private val touchController = TapListener()
    private val tapHandler: TapListener.TapHandler

    init {
        setOwnZ(1500f)
        tapHandler = object : TapListener.TapHandler {
            override fun onTap(e: PointerEvent) {
                // The cast throws if this screen is placed in a landscape that is not an
                // AirportLandscape.
                val b = landscape as AirportLandscape
                if (name == "tvTower_mc") {
                    b.getRunawayPart().enableTvTower()
                } else {
                    b.getRunawayPart().enableTower()
                }
            }
        }
    }

    private fun updateLights() {
        val isNight = context.light.isDark

        // lights_mc is looked up without a null fallback, unlike body_mc and snow_mc.
        val lightsMc = getContainer().getChildByName("lights_mc")
        applyGroundColor(getContainer().getChildByNameOrNull("body_mc"), 1500f)
        getContainer().getChildByNameOrNull("snow_mc")?.let { applyColor(it, 1500f, "snow") }

        lightsMc.isVisible = isNight
        // In daylight the lights stay hidden and are left untinted.
        if (!isNight) return

        applyColor(lightsMc, 200f, "light")
    }

    override fun onDetached() {
        touchController.detach()
    }

    override fun onDelta(delta: ContextDelta) {
        if (delta.all || delta.light)
            updateLights()
    }

    override fun onAttach() {
        updateLights()
        // The container is made interactive before the TapListener attaches the tap handler to it.
        getContainer().isInteractive = true
        touchController.attach(getContainer(), tapHandler)
    }

    companion object
}
