/*
 * Animates and colors the wind sock. onAttach pivots the Sock clip and wraps it in a Smoke driver;
 * full or day deltas update wind speed and colors, and weather deltas only recolor. If the Sock
 * child is missing, the driver is never created, so each use of it checks isInitialized first.
 * Detaching releases the driver, and active changes enable or disable it.
 */
package pole.view

import app.color.ColorVectors
import app.landscape4.BaseScreen
import app.smoke.Smoke
import app.thunder.ContextDelta
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MovieClip

class WindSock : BaseScreen("windSock_mc") {
    private lateinit var windSock: Smoke

    private fun updateWind() {
        val speedMs = context.windSpeed()
        if (::windSock.isInitialized) windSock.setWindSpeed(speedMs)
        updateSockColors()
    }

    private fun updateSockColors() {
        val sockMc = getContainer().getChildByNameOrNull("sock_mc")
        val poleMc = getContainer().getChildByNameOrNull("pole_mc")
        val poleLightMc = getContainer().getChildByName("poleLight_mc")
        val grassMc = getContainer().getChildByNameOrNull("grass_mc")
        val moveToNight = context.light.isDark()
        poleLightMc.isVisible = moveToNight
        val colorTransform = ColorVectors.createVector()
        context.computeColorTransform(colorTransform, 100f)
        // By day the sock and pole share the plain transform. At night they get the tint
        // multiplied by the light transform, which also colors the pole light. The grass always
        // keeps the plain transform.
        var poleM: FloatArray? = colorTransform
        if (moveToNight) {
            val tint = ColorVectors.createVector()
            ColorVectors.setTint(tint, 0xEEFFBB)
            val lightAir = ColorVectors.createVector()
            context.computeColorTransform(lightAir, 100f, "light")
            poleM = ColorVectors.multiply(tint, lightAir)
            DisplayUtil.applyColorTransform(poleLightMc, poleM)
        }
        DisplayUtil.applyColorTransform(sockMc, poleM)
        DisplayUtil.applyColorTransform(poleMc, poleM)
        if (grassMc != null) {
            DisplayUtil.applyColorTransform(grassMc, colorTransform)
        }
    }

    override fun onDetached() {
        if (::windSock.isInitialized) windSock.release()
    }

    override fun onDelta(delta: ContextDelta) {
        if (delta.all || delta.day) {
            this.updateWind()
        } else if (delta.weather) {
            updateSockColors()
        }
    }

    override fun onActiveChanged(value: Boolean) {
        if (::windSock.isInitialized) windSock.setEnabled(value)
    }

    override fun onAttach() {
        val scale = getScaleFactor()
        val sock = this.findChild("Sock") as MovieClip? ?: return
        // The pivot sits 6 units down and the clip 112 units up, both scaled: at scale 2, pivotY
        // is 12 and y is -224.
        val x = 0 * scale
        sock.pivotX = x
        sock.pivotY = 6f * scale
        sock.x = x
        sock.y = scale * -112f
        windSock = Smoke(getContainer(), sock)
        windSock.setEnabled(this.isPlaying())
        this.updateWind()
    }

    companion object {
    }
}
