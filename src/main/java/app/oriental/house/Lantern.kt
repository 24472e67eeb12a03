/*
 * Sways with its parent House's tilt and shows on or off clips that follow the context light. The
 * stick is created with a randomized stiffness in doAttach and disposed in doDetach. Calling
 * refreshStick before the first attach throws, because stick is lateinit. updateStick requires the
 * parent to be a House.
 */
package app.oriental.house

import app.landscape4.BaseScreen
import app.physics.VerticalStick
import app.thunder.ContextDelta
import kotlin.random.Random
import rs.core.severe
import seasons.SnowLandscapePart

class Lantern(path: String) : BaseScreen(path) {

    private lateinit var stick: VerticalStick

    fun refreshStick() {
        updateStick()
    }

    init {
        addChild(SnowLandscapePart("body_mc", 400f))
    }

    private fun updateLight() {
        if (mc == null) {
            severe("Lantern.updateLight(), mc missing")
            return
        }
        val lightOn = getContext().light.isOn()
        val on = requireMc().getChildByName("on_mc")
        val off = requireMc().getChildByName("off_mc")
        if (lightOn) {
            on.setVisible(true)
            off.setVisible(false)
            applyLightColorTransform(on, 400f, "light")
        } else {
            on.setVisible(false)
            off.setVisible(true)
            applyColorTransform(off, 400f)
        }
    }

    private fun updateStick() {
        // The base rotation is the negated tilt, so a house tilt of 3 sets -3.
        val tilt = (parent as House).tilt
        stick.setBaseRotation(-tilt)
    }

    override fun doDetach() {
        stick.dispose()
    }

    override fun doAttach() {
        stick = VerticalStick(mc).apply {
            // The random factor lies in [0.7, 1.0), so stiffness falls between 5.6 and just under
            // 8.
            stiffness = (Random.nextFloat() * 0.3f + 0.7f) * 8f
            damping = 0.98f
        }
        updateStick()
    }

    override fun doUpdate(delta: ContextDelta) {
        // The light clips refresh only on a full update or a light change.
        if (delta.all || delta.light) {
            updateLight()
        }
    }

    companion object
}
