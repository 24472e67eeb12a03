/*
 * Tilts its lanterns with the wind. While attached, it listens for wind changes, recomputes tilt
 * from the wind speed and refreshes each Lantern child, which reads tilt back through its parent.
 * doAttach adds the same listener instance that doDetach removes, so the two calls must stay
 * paired.
 */
package app.oriental.house

import app.landscape4.BaseScreen
import app.physics.PhysicsMath
import kotlin.math.abs
import rs.core.event.ChangeListener
import oriental.OrientalLandscape

class House : BaseScreen("house_mc") {

    var tilt = 0f
        private set

    private val listener = ChangeListener<Any?> { onTick() }

    init {
        addChild(Lantern("lantern" + 1 + "_mc"))
    }

    private fun computeTilt(): Float {
        val landscape = getLandscape() as OrientalLandscape
        val theta = landscape.getWind().getSpeed()

        val maxTilt = 8f
        // Clamps the wind speed to [-8, 8] before easing; for example, a speed of 11 becomes 8 and
        // -3 stays -3.
        val d = if (abs(theta) > maxTilt) {
            if (theta > 0) maxTilt else -maxTilt
        } else {
            theta
        }

        return PhysicsMath.ease(d, 3f)
    }

    private fun updateTilt() {
        this.tilt = computeTilt()
    }

    override fun onTick() {
        updateTilt()
        for (c in children) {
            val cc = c as? Lantern ?: continue
            cc.refreshStick()
        }
    }

    override fun doInit() {

    }

    override fun doDetach() {
        val landscape = getLandscape() as OrientalLandscape
        landscape.getWind().onChange.removeListener(listener)
    }

    override fun doAttach() {
        updateTilt()

        val landscape = getLandscape() as OrientalLandscape
        landscape.getWind().onChange.addListener(listener)
    }

    companion object
}
